/*
 * Drains the outbox. It queries every row whose status is enqueued or retry, and for each one
 * shows a status-bar notification keyed by the row id. When a network is connected, it posts the
 * row to Twitter or Facebook according to its type and writes the outcome back to that row. One
 * notification builder serves all rows, and each later notify with the same id replaces that row's
 * earlier notification. Dismissing a notification broadcasts the row id to
 * SpatioBroadcastReceiver, and tapping one opens OutboxActivity.
 */
package com.belvania.spatio.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.support.v4.preference.PreferenceManager;
import android.text.TextUtils;

import com.belvania.spatio.R;
import com.belvania.spatio.core.TwitterService;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.ui.OutboxActivity;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;

public class PostingService extends AwakeIntentService {

	private static final String TAG = "POSTING.SERVICE";

	public PostingService() {
		super(TAG);
	}

	@Override
	protected void doWork(Intent intent) {

		// Both are created once per run and reused for every row. The builder keeps its values
		// between builds, so each build below sets again every field it shows, while the small
		// icon set at the start of a row carries over into that row's result notifications.
		NotificationManager barNotif = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

		String[] projection = {
				"outbox._id",
				"outbox_accounts_id",
				"outbox_body",
				"outbox_type",
				"outbox_owner_id",
				"outbox_media_path",
				"outbox_link",
				"outbox_latitude",
				"outbox_longitude",
				"outbox_privacy",
				"outbox_friends_ids",
				"outbox_status",
				"outbox_tries",
				"outboxplace_id",
				"outboxtagged",
				"outboxalbum_id"
		};

		// The two placeholders are bound in order to the enqueued and retry status values, so rows
		// in any other status are not returned.
		String selection = "outbox_status IN (?,?)";

		// status 0: waiting to be posted, 1: failed but may be retried
		String[] selectionArgs = {
				String.valueOf(DB.Outbox.STATUS_ENQUEUED),
				String.valueOf(DB.Outbox.STATUS_RETRY)
		};

		Cursor c = DbProvider.contentResolver.query(DB.Outbox.URI, projection, selection, selectionArgs, null);

		// A null cursor means the query returned nothing usable, so nothing is posted and nothing
		// needs closing.
		if(c != null && !c.isClosed()) {
			if(c.moveToFirst()) {
				do {
					int id = c.getInt(c.getColumnIndex("_id"));
					String body = c.getString(c.getColumnIndex("outbox_body"));

					Intent clearNotificationIntent = new Intent(getApplicationContext(), SpatioBroadcastReceiver.class);
					clearNotificationIntent.putExtra("id", id);
					clearNotificationIntent.setAction(SpatioBroadcastReceiver.POSTING_SERVICE_CLEAR_NOTIFICATION);

					// The row id is used as the request code so each row gets its own broadcast
					// PendingIntent, since intents that differ only in their extras would
					// otherwise match and share one.
					PendingIntent deleteIntent = PendingIntent.getBroadcast(getApplicationContext(), id, clearNotificationIntent, 0);

					Intent resultIntent = new Intent(getApplicationContext(), OutboxActivity.class);
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// Request code 0 with FLAG_UPDATE_CURRENT makes every row share one
					// PendingIntent that opens the outbox screen.
					PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					String text = "Posting [" + body + "]";
					Notification notification = builder.setSmallIcon(R.drawable.ic_notif_sending)
							.setContentTitle(getString(R.string.service_posting_ticker))
							.setContentText(text)
							.setTicker(getString(R.string.service_posting_ticker))
							.setAutoCancel(true)
							.setDeleteIntent(deleteIntent)
							.setWhen(System.currentTimeMillis())
							.setContentIntent(contentIntent)
							.getNotification();

					// Using the row id as the notification id lets this row's success, error or
					// no-connection notification replace this one.
					barNotif.notify(id, notification);

					// Connectivity is checked again for each row, so a connection lost partway
					// through sends the remaining rows down the no-connection branch.
					ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = conMan.getActiveNetworkInfo();

					if(netInfo != null && netInfo.isConnected()) {

						int tries = c.getInt(c.getColumnIndex("outbox_tries"));
						int type = c.getInt(c.getColumnIndex("outbox_type"));
						String accountsId = c.getString(c.getColumnIndex("outbox_accounts_id"));
						double longitude = c.getDouble(c.getColumnIndex("outbox_longitude"));
						double latitude = c.getDouble(c.getColumnIndex("outbox_latitude"));
						String mediaPath = c.getString(c.getColumnIndex("outbox_media_path"));

						String ownerId = c.getString(c.getColumnIndex("outbox_owner_id"));
						String friendsIds = c.getString(c.getColumnIndex("outbox_friends_ids"));
						String linkUrl = c.getString(c.getColumnIndex("outbox_link"));
						String privacy = c.getString(c.getColumnIndex("outbox_privacy"));

						String placeId = c.getString(c.getColumnIndex("outboxplace_id"));
						String tags = c.getString(c.getColumnIndex("outboxtagged"));
						String albumId = c.getString(c.getColumnIndex("outboxalbum_id"));

						// Drops the "Posting" prefix for the result notifications that follow.
						text = "[" + body + "]";

						// An exception from any posting call skips the status update below, so a
						// row is marked sent only after its call returns normally.
						try {

							switch(type) {
								case DB.Outbox.TYPE_TWEET: {
									// 1000.0 marks a missing coordinate
									if(latitude == DB.Outbox.INVALID_GEO_DATA || longitude == DB.Outbox.INVALID_GEO_DATA)	{
										// If either coordinate holds the invalid marker, location
										// is dropped entirely and the overload without coordinates
										// is used.
										TwitterService.getInstance().updateStatus(accountsId, body, null, false, null);
									} else {
										TwitterService.getInstance().updateStatus(accountsId, body, null, latitude, longitude, false, null);
									}
									break;
								}
								case DB.Outbox.TYPE_TWITTER_NATIVE_MEDIA: {
									// Coordinates are passed as stored here, without the
									// invalid-marker check that plain tweets get.
									TwitterService.getInstance().updateStatus(accountsId, body, null, latitude, longitude, false, mediaPath);
									break;
								}
								case DB.Outbox.TYPE_FB_STATUS: {

									// Friend ids are split on single spaces, so "12 34" becomes
									// {"12", "34"}. A null or empty value passes null instead of
									// an empty array, and an empty place id is likewise passed as
									// null.
									String[] ids = null;
									if(TextUtils.isEmpty(friendsIds) == false) {
										ids = friendsIds.split(" ");
									}

									FacebookService.getInstance().updateStatus(accountsId,
											body,
											ownerId,
											linkUrl,
											privacy,
											ids,
											(TextUtils.isEmpty(placeId) == false ? placeId : null),
											tags
									);
									break;
								}
								case DB.Outbox.TYPE_FB_PAGE_STATUS: {
									FacebookService.getInstance().updatePageStatus(accountsId, body, ownerId);
									break;
								}
								case DB.Outbox.TYPE_FB_PHOTO: {
									FacebookService.getInstance().postPhoto(accountsId, body, ownerId, mediaPath, albumId);
									break;
								}
								default: {
									// An unknown type is only logged; control still continues past
									// the switch, so the row is shown as posted and marked sent.
									Utils.printLogInfo(TAG, "uknown type of post");
									break;
								}
							}

							// Reached only when the posting call returned without throwing.
							notification = builder.setContentTitle(getString(R.string.service_posting_posted_succes))
									.setContentText(text)
									.setTicker(getString(R.string.service_posting_posted_succes))
									.setAutoCancel(true)
									.setDeleteIntent(deleteIntent)
									.setWhen(System.currentTimeMillis())
									.setContentIntent(contentIntent)
									.getNotification();

							barNotif.notify(id, notification);

							// status 3: posted successfully
							ContentValues val = new ContentValues(1);
							val.put("outbox_status", DB.Outbox.STATUS_SENT);

							DbProvider.contentResolver.update(
									DB.Outbox.URI,
									val,
									"_id=?",
									new String[] {
											String.valueOf(id)
									}
							);

							// The success notification is built and shown first, then cancelled at
							// once when the user has turned off send notifications.
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							if(sp.getBoolean(Keys.KEY_SHOW_SEND_NOTIFICATIONS, Keys.DEFAULT_SEND_NOTIFICATIONS) == false) {
								barNotif.cancel(id);
							}

						} catch(ConnectionException ex) {
							// Only connection failures count toward the retry limit; the general
							// handler below leaves both tries and status unchanged.
							tries ++;

							ContentValues val = new ContentValues(2);

							// after 3 tries the post is marked as failed for good (status 2)
							if(tries < DB.Outbox.MAX_TRIES) {
								// With a stored count of MAX_TRIES - 2, the increment gives
								// MAX_TRIES - 1, still below the limit, so the row stays retryable
								// and the new count is saved. One more failure reaches MAX_TRIES
								// and marks the row failed without writing the count.
								val.put("outbox_tries", tries);
								val.put("outbox_status", DB.Outbox.STATUS_RETRY);
							} else {
								val.put("outbox_status", DB.Outbox.STATUS_FAILED);
							}

							DbProvider.contentResolver.update(
									DB.Outbox.URI,
									val,
									"_id=?",
									new String[] {
											String.valueOf(id)
									}
							);

							notification = builder.setContentTitle(getString(R.string.service_posting_posted_error))
									.setContentText(text)
									.setTicker(getString(R.string.service_posting_posted_error))
									.setAutoCancel(true)
									.setDeleteIntent(deleteIntent)
									.setWhen(System.currentTimeMillis())
									.setContentIntent(contentIntent)
									.getNotification();

							barNotif.notify(id, notification);

						} catch (Exception pException) {
							// Other failures only log and notify. The row keeps its enqueued or
							// retry status and its tries count, so the selection above returns it
							// again on a later run.
							Utils.printStackTrace(pException);

							notification = builder.setContentTitle(getString(R.string.service_posting_posted_error))
									.setContentText(text)
									.setTicker(getString(R.string.service_posting_posted_error))
									.setAutoCancel(true)
									.setDeleteIntent(deleteIntent)
									.setWhen(System.currentTimeMillis())
									.setContentIntent(contentIntent)
									.getNotification();

							barNotif.notify(id, notification);
						}
					} else {
						// Without a connection the row is set to retry but tries is not
						// incremented, so offline runs never use up the retry limit.
						ContentValues val = new ContentValues(1);
						val.put("outbox_status", DB.Outbox.STATUS_RETRY);

						DbProvider.contentResolver.update(
								DB.Outbox.URI,
								val,
								"_id=?",
								new String[] {
										String.valueOf(id)
								}
						);

						notification = builder.setContentTitle(getString(R.string.service_posting_posted_no_connection))
								.setContentText(text)
								.setTicker(getString(R.string.service_posting_posted_no_connection))
								.setAutoCancel(true)
								.setDeleteIntent(deleteIntent)
								.setWhen(System.currentTimeMillis())
								.setContentIntent(contentIntent)
								.getNotification();

						barNotif.notify(id, notification);

					}

				} while(c.moveToNext());
			}

			// The cursor is closed only after every row has been handled.
			c.close();
		}
	}

}
