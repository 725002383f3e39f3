/*
 * Tests the app's content provider only through the application's ContentResolver. It checks
 * counts and returned rows for bulkInsert, update, query and delete on the mute and outbox tables,
 * and the exceptions for an unknown path and for a single insert. Each test writes its own rows,
 * so a count such as the 2 left after delete depends on the inserts made earlier in the same test.
 */
package com.belvania.spatio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content provider as the app reaches it: a ContentResolver on com.belvania.spatio URIs. */
@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {

	private static final Uri MUTE = Uri.parse("content://com.belvania.spatio/mute");

	/**
	 * Builds one mute row. The description is fixed, so rows differ only in title and type, the
	 * pair the unique key is exercised on here.
	 */
	private static ContentValues mute(String title, int type) {
		ContentValues cv = new ContentValues();
		cv.put("mute_title", title);
		cv.put("mute_description", "d");
		cv.put("mute_type", type);
		return cv;
	}

	@Test
	public void bulkInsertReplacesOnUniqueKeyThenUpdatesAndDeletes() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// The value returned counts net new rows, not values passed: 2 for two new rows, then 0
		// for a replacement, then 1.
		assertEquals(2, cr.bulkInsert(MUTE, new ContentValues[] { mute("bob", 0), mute("rain", 1) }));
		// Same title and type replaces the row: no net new rows.
		assertEquals(0, cr.bulkInsert(MUTE, new ContentValues[] { mute("bob", 0) }));
		// Same title under another type is a new row.
		assertEquals(1, cr.bulkInsert(MUTE, new ContentValues[] { mute("bob", 1) }));

		ContentValues upd = new ContentValues();
		upd.put("mute_description", "changed");
		// The update matches by title across both types, so both "bob" rows change.
		assertEquals(2, cr.update(MUTE, upd, "mute_title=?", new String[] { "bob" }));
		// Type 1 now holds bob and rain; sorted by title, the first is bob with the changed
		// description.
		Cursor c = cr.query(MUTE, new String[] { "mute_description" }, "mute_type=?", new String[] { "1" }, "mute_title");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("changed", c.getString(0));
		c.close();

		assertEquals(1, cr.delete(MUTE, "mute_title=?", new String[] { "rain" }));
		// What remains is bob under type 0 and bob under type 1.
		assertEquals(2, DbProvider.getRowsCount("mute"));
	}

	@Test
	public void failedUpdateLeavesTheDatabaseWritable() throws Exception {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		cr.bulkInsert(MUTE, new ContentValues[] { mute("bob", 0), mute("rain", 0) });
		try {
			// Renaming "rain" to "bob" under the same type breaks the unique key.
			cr.update(MUTE, mute("bob", 0), "mute_title=?", new String[] { "rain" });
			fail("no constraint failure");
		} catch (SQLiteConstraintException expected) {
		}
		// Another thread, as a loader's, can still write.
		FutureTask<Integer> write = new FutureTask<>(() -> cr.bulkInsert(MUTE, new ContentValues[] { mute("sun", 0) }));
		Thread t = new Thread(write);
		t.setDaemon(true);
		t.start();
		assertEquals(Integer.valueOf(1), write.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void outboxQueryLeftJoinsAccounts() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues acc = new ContentValues();
		acc.put("_id", "0#1");
		acc.put("accounts_name", "Ann");
		acc.put("accounts_type", 0);
		cr.bulkInsert(Uri.parse("content://com.belvania.spatio/accounts"), new ContentValues[] { acc });
		ContentValues a = new ContentValues();
		a.put("outbox_accounts_id", "0#1");
		a.put("outbox_body", "with account");
		ContentValues b = new ContentValues();
		b.put("outbox_accounts_id", "0#9");
		b.put("outbox_body", "orphan");
		// Row b points at account "0#9", which is never inserted.
		cr.bulkInsert(Uri.parse("content://com.belvania.spatio/outbox"), new ContentValues[] { a, b });

		Cursor c = cr.query(Uri.parse("content://com.belvania.spatio/outbox"),
				new String[] { "outbox_body", "accounts_name" }, null, null, "outbox_body");
		// The orphan row must still be returned, with a null accounts_name, which is what a left
		// join yields. Sorted by body, "orphan" comes before "with account".
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("orphan", c.getString(0));
		assertTrue(c.isNull(1));
		c.moveToNext();
		assertEquals("Ann", c.getString(1));
		c.close();
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownUriIsRefused() {
		// A path the provider does not know must throw IllegalArgumentException.
		RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://com.belvania.spatio/nothing"), null, null, null, null);
	}

	@Test(expected = UnsupportedOperationException.class)
	public void singleInsertIsRefused() {
		// insert is expected to throw, so assertFalse never actually runs.
		assertFalse(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MUTE, mute("x", 0)) != null);
	}
}
