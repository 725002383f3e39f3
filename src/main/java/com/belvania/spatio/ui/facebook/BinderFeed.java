/*
 * Binds one Facebook feed post row, view by view: author avatar and name line, several text
 * fields, a preview picture, the content, a relative date, and like, comment and share counts. The
 * constructor captures the font size, feed type, density, the theme's small likes icon and an
 * orange colour. The name builder and three column indexes are kept as fields and reused across
 * rows. Each index is looked up on first use and then kept, so one binder instance assumes every
 * cursor it binds has the same column layout.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.data.DB.Facebook.Feeds.TYPE_COMMENTS;

import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.ImageDownloader;

public class BinderFeed implements AltCursorAdapter.ViewBinder {
	/**
	 * Reused for every author line and reset to length 0 before each use.
	 */
	private final StringBuilder sbName = new StringBuilder(100);
	private final CharSequence justNow;
	private final float mDensity;
	private final int mIconLikes;
	private final int mFeedType;
	private final FragmentActivity mActivity;
	private final int mFontSize;
	private final int mOrange;
	private int idxLinkCaption = -1;
	private int idxTo = -1;
	private int idxLikeIt = -1;

	public BinderFeed(FragmentActivity activity, int defFontSize, int feedType) {
		mActivity = activity;
		mFontSize = defFontSize;
		mFeedType = feedType;

		justNow = activity.getText(R.string.just_now);

		final Resources res = activity.getResources();

		mDensity = res.getDisplayMetrics().density;

		final Resources.Theme theme = activity.getTheme();
		final TypedValue tvIconLikes = new TypedValue();

		// Resolves the theme attribute to a drawable resource id, which is loaded again on each
		// likes bind.
		theme.resolveAttribute(R.attr.icLikesSmall, tvIconLikes, true);
		mIconLikes = tvIconLikes.resourceId;

		mOrange = res.getColor(R.color.orange_dark);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
		case R.id.author_avatar:
			ImageDownloader.getInstance().getPicture((ImageView) view, cursor.getString(columnIndex), 48, 48, mDensity,
					"/Android/data/com.belvania.spatio/cache/avatars/", R.drawable.dark_ab_ic_profile, 0, mFeedType != TYPE_COMMENTS);
			break;
		case R.id.author_name: {
			final String from = cursor.getString(columnIndex);
			idxTo = idxTo < 0 ? cursor.getColumnIndex("facebook_posts_to_user") : idxTo;
			final String to = cursor.getString(idxTo);
			final TextView tvName = (TextView) view;

			if (tvName.getTextSize() != mFontSize)
				tvName.setTextSize(mFontSize);

			// A recipient is added only when it is non-empty and differs from the author ignoring
			// case, and from must not be null. For example, "Ann" to "Bob" shows "Ann", a line
			// break, then "⇨ Bob", while "Ann" to "ann" shows just "Ann".
			if (!TextUtils.isEmpty(to) && !from.equalsIgnoreCase(to)) {
				sbName.setLength(0);
				sbName.append(from).append('\n').append('\u21E8').append(' ').append(to);
				tvName.setText(sbName);
			} else {
				tvName.setText(from);
			}
			break;
		}
		case R.id.post_privacy:
		case R.id.post_article_title:
		case R.id.post_article_content:
		case R.id.post_location: {
			final TextView tv = (TextView) view;
			// the CharArrayBuffer stuff
			CharArrayBuffer nameCache = (CharArrayBuffer) view.getTag();

			if (nameCache == null) {
				nameCache = new CharArrayBuffer(64);
				view.setTag(nameCache);
			}

			cursor.copyStringToBuffer(columnIndex, nameCache);

			final int nameSize = nameCache.sizeCopied;

			if (nameSize == 0) {
				// Empty article content falls back to the link caption column and is hidden only
				// if that is empty too. The other three views simply hide when empty.
				if (view.getId() == R.id.post_article_content) {
					idxLinkCaption = idxLinkCaption < 0 ? cursor.getColumnIndex("facebook_posts_link_caption") : idxLinkCaption;
					final String caption = cursor.getString(idxLinkCaption);

					if (!TextUtils.isEmpty(caption)) {
						tv.setVisibility(View.VISIBLE);
						tv.setText(caption);
					} else {
						tv.setVisibility(View.GONE);
					}
				} else {
					tv.setVisibility(View.GONE);
				}
			} else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(nameCache.data, 0, nameSize);
			}
			break;
		}
		case R.id.post_picture: {
			final ImageView iView = (ImageView) view;
			final String url = cursor.getString(columnIndex);

			if (TextUtils.isEmpty(url)) {
				view.setVisibility(View.GONE);
				ImageDownloader.cancelPotentialDownload(null, iView);
			} else {
				view.setVisibility(View.VISIBLE);
				// Only the text before the first space is used as the picture address, so "abc
				// def" becomes "abc". It is requested with width 0 and height 94.
				final int idxSpace = url.indexOf(' ');
				ImageDownloader.getInstance().getPicture(iView, idxSpace < 0 ? url : url.substring(0, idxSpace), 0, 94, mDensity,
						"/Android/data/com.belvania.spatio/cache/", R.drawable.dark_ab_ic_gallery, ImageDownloader.TYPE_FACEBOOK_PREVIEW, true);
			}
			break;
		}
		case R.id.post_content: {
			final TextView tvContent = (TextView) view;
			// the CharArrayBuffer stuff
			CharArrayBuffer contentCache = (CharArrayBuffer) view.getTag();

			if (contentCache == null) {
				contentCache = new CharArrayBuffer(200);
				view.setTag(contentCache);
			}

			cursor.copyStringToBuffer(columnIndex, contentCache);

			final int contentSize = contentCache.sizeCopied;

			if (contentSize == 0) {
				tvContent.setVisibility(View.GONE);
			} else {
				// The font size is applied only when the content is shown.
				if (tvContent.getTextSize() != mFontSize)
					tvContent.setTextSize(mFontSize);

				tvContent.setText(contentCache.data, 0, contentSize);
				tvContent.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.post_date: {
			final long time = cursor.getLong(columnIndex);
			final long crtTime = System.currentTimeMillis();

			// Same rule as the album date: anything later than one minute ago shows "just now",
			// and anything else gets an abbreviated relative span with date and year.
			final CharSequence sDate = time > crtTime - 60 * 1000 ? justNow : DateUtils.getRelativeTimeSpanString(time, crtTime, 60 * 1000,
					DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

			final TextView tvDate = (TextView) view;

			if (!tvDate.getText().equals(sDate)) {
				tvDate.setText(sDate);
			}
			break;
		}
		case R.id.post_likes:
		case R.id.post_comments:
		case R.id.post_shares: {
			final int count = cursor.getInt(columnIndex);
			// Counts of zero or below hide the view.
			if (count > 0) {
				final StringBuilder sbCount = new StringBuilder(8);
				sbCount.append(count);

				final TextView tv = (TextView) view;
				tv.setText(sbCount);

				if (view.getId() == R.id.post_likes) {
					idxLikeIt = idxLikeIt < 0 ? cursor.getColumnIndex("facebook_posts_is_liked") : idxLikeIt;
					// The drawable is loaded on each bind and mutate() is called on it, so tinting
					// one row does not change drawables sharing its state. It is tinted orange
					// when is_liked is above 0, and its filter is cleared otherwise, because row
					// views are bound again.
					final Drawable d = mActivity.getResources().getDrawable(mIconLikes);
					if (cursor.getInt(idxLikeIt) > 0) {
						d.mutate().setColorFilter(mOrange, PorterDuff.Mode.SRC_ATOP);
					} else {
						d.mutate().clearColorFilter();
					}
					tv.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
				}
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
			break;
		}
		}// end switch

		// Returns true for every view id, including ids that have no case here.
		return true;
	}

	@Override
	public int getItemViewType(Cursor cursor, int position) {
		return 0;
	}
}
