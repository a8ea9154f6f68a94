/*
 * Binds each row of a thread cursor to an inbox row view, choosing background, text styles, unread
 * counter, avatar, names, snippet and date per thread. Backgrounds, colours and default pictures
 * are read once in the constructor, either from the context's theme or from a third-party theme
 * supplied by ThemeLoader. newView builds a holder of the row's child views, which bindView reads
 * back from the view's tag. notifyDataSetChanged is extended to call an optional
 * OnContentChangedListener after each change.
 */
package com.norlarel.belreren.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;

import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.ContactList;
import com.norlarel.belreren.util.Conversation;
import com.norlarel.belreren.util.GeneralUtil;
import com.norlarel.belreren.util.MessageUtils;
import com.norlarel.belreren.util.Prefs;
import com.norlarel.belreren.util.SmileyParser;
import com.belreren.dynavox.phone.R;

public class InboxAdapter extends ResourceCursorAdapter {

    /**
     * Order matters: initDefaultPic reads indexes 0 to 6 by position, and a third-party TypedArray
     * must follow the same order. The style attributes after them are not read there; bindView
     * applies them directly by id or by name.
     */
    private final static int[] INBOX_ATTR = new int[]{
            R.attr.inboxItemBg,
            R.attr.inboxItemBgNew,
            R.attr.inboxItemBgSelected,
            R.attr.thumbDrawable,
            R.attr.thumbMultiDrawable,
            R.attr.inboxCountColor,
            R.attr.inboxDraftColor,
            //Styles
            R.attr.inboxNameStyle,
            R.attr.inboxDateStyle,
            R.attr.inboxMsgStyle,
            R.attr.inboxNameNewStyle,
            R.attr.inboxDateNewStyle,
            R.attr.inboxMsgNewStyle
    };

    private Drawable mDefault;
    private Drawable mDefaultMulti;
    private int mItemBgId;
    private int mItemBgNewId;
    private int mItemBgSelectedId;
    private int mCountColor;
    private int mDraftColor;


    /**
     * Thread id of the highlighted row, -1 until set; each bindView compares the row's thread id
     * against it.
     */
    public long selectedId = -1;

    private OnContentChangedListener mOnContentChangedListener;


    boolean mPrivacy;

    public void setPrivacy(boolean value) {
        mPrivacy = value;
    }

    /**
     * Holder attached to each row view by newView so bindView can reach the child views without
     * searching for them.
     */
    static final class InboxCache {
        public View parent;
        public QuickContactBadge imageView;
        public TtTextView nameView;
        public TtTextView messageView;
        public TtTextView counterView;
        public TtTextView dateView;
    }

    @SuppressWarnings("deprecation")
    public InboxAdapter(Context context, int layout, Cursor cursor) {
        // The true flag turns on auto-requery: the adapter watches its cursor and refreshes when
        // the cursor reports a change.
        super(context, layout, cursor, true);
        initDefaultPic(context);
    }


    private void initDefaultPic(Context context) {
        TypedArray ta = null;
        // Built-in themes resolve the attributes from the context's theme; third-party themes
        // supply a ready TypedArray with the same index order.
        if (!ThemeLoader.sThirdParty) {
            Resources.Theme theme = context.getTheme();
            ta = theme.obtainStyledAttributes(INBOX_ATTR);
        } else {
            ta = ThemeLoader.sInstance.getInboxResIds();
        }

        // The fallbacks apply when an attribute is unset; the two drawables have no fallback and
        // can be null.
        mItemBgId = ta.getResourceId(0, R.drawable.inbox_read_selector);
        mItemBgNewId = ta.getResourceId(1, R.drawable.inbox_unread_selector_light);
        mItemBgSelectedId = ta.getResourceId(2, R.drawable.inbox_selected_selector);
        mDefault = ta.getDrawable(3);
        mDefaultMulti = ta.getDrawable(4);
        mCountColor = ta.getColor(5, 0x66333333);
        mDraftColor = ta.getColor(6, 0xFFFF4444);

        // Recycled only after every value has been copied into fields, since a recycled TypedArray
        // must not be read.
        ta.recycle();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        InboxCache cache = (InboxCache) view.getTag();

        // The cursor is already positioned on this row; Conversation reads its fields from it.
        Conversation conv = Conversation.from(context, cursor);
        int threadId = (int) conv.getThreadId();
        // Example: with selectedId 42, the row for thread 42 is selected, so even if unread it
        // gets the selected background and no counter.
        boolean isSelected = threadId == selectedId;

        int backResid;

        // Unread rows that are not selected use the new background, the new text styles and a
        // visible counter.
        if (conv.hasUnreadMessages() && !isSelected) {
            backResid = mItemBgNewId;
            // Built-in themes resolve styles by attribute id, third-party ones by attribute name;
            // both branches style the same three views.
            if (!ThemeLoader.sThirdParty) {
                cache.nameView.setTextAppearanceAttr(R.attr.inboxNameNewStyle);
                cache.messageView.setTextAppearanceAttr(R.attr.inboxMsgNewStyle);
                cache.dateView.setTextAppearanceAttr(R.attr.inboxDateNewStyle);
            } else {
                cache.nameView.setTextAppearanceAttr("inboxNameNewStyle");
                cache.messageView.setTextAppearanceAttr("inboxMsgNewStyle");
                cache.dateView.setTextAppearanceAttr("inboxDateNewStyle");
            }
            cache.counterView.setVisibility(View.VISIBLE);
            cache.counterView.setText(formatCounter(conv));
        } else {
            if (isSelected) {
                backResid = mItemBgSelectedId;
            } else {
                backResid = mItemBgId;
            }
            if (!ThemeLoader.sThirdParty) {
                cache.nameView.setTextAppearanceAttr(R.attr.inboxNameStyle);
                cache.messageView.setTextAppearanceAttr(R.attr.inboxMsgStyle);
                cache.dateView.setTextAppearanceAttr(R.attr.inboxDateStyle);
            } else {
                cache.nameView.setTextAppearanceAttr("inboxNameStyle");
                cache.messageView.setTextAppearanceAttr("inboxMsgStyle");
                cache.dateView.setTextAppearanceAttr("inboxDateStyle");
            }
            // Cleared as well as hidden, since row views are reused and may still hold a previous
            // thread's count.
            cache.counterView.setText(null);
            cache.counterView.setVisibility(View.GONE);
        }

        Drawable d;
        if (ThemeLoader.sThirdParty) {
            // The third-party lookup is given the read selector as its fallback.
            d = ThemeLoader.sInstance.getDrawable(backResid, R.drawable.inbox_read_selector);
        } else {
            d = mContext.getResources().getDrawable(backResid);
        }
        GeneralUtil.setBackgroundCompat(view, d);

        // setActivated exists from API 11; the state is flipped only when it differs from the
        // selection, so unchanged rows are left alone.
        if (Build.VERSION.SDK_INT >= 11) {
            boolean activated = cache.parent.isActivated();
            if (activated != isSelected) {
                cache.parent.setActivated(!activated); //update screens
            }
        }


        cache.nameView.setText(formatFrom(conv));

        //set avatar and set contact
        ContactList recipients = conv.getRecipients();
        // Exactly one recipient gets that contact's avatar, falling back to mDefault, and a badge
        // linked by phone number; zero or several recipients get the group picture and no contact.
        if (recipients.size() == 1) {
            Contact contact = recipients.get(0);
            Drawable pic = contact.getAvatar(mContext, mDefault);
            cache.imageView.setImageDrawable(pic);
            cache.imageView.assignContactFromPhone(contact.getNumber(), true);
        } else {
            cache.imageView.setImageDrawable(mDefaultMulti);
            cache.imageView.assignContactUri(null);
        }



        // Hides only the snippet when the static privacy flag in Prefs is set; names and date
        // still show.
        if (Prefs.sInboxPrivacy) {
        cache.messageView.setText(null);
        } else {
            cache.messageView.setText(formatSnippet(conv));
        }
        long date = conv.getDate();
        String dateText = MessageUtils.formatTimeStampString(mContext, date);
        cache.dateView.setText(dateText);

    }


    /**
     * Example: 3 new messages give the text "3" with the count colour spanning all of it.
     */
    private CharSequence formatCounter(Conversation convo) {
        String counter = Integer.toString(convo.getNewMessageCount());
        SpannableStringBuilder buf = new SpannableStringBuilder(counter);
        ForegroundColorSpan span = new ForegroundColorSpan(mCountColor);
        buf.setSpan(span, 0, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return buf;
    }

    private CharSequence formatFrom(Conversation convo) {
        return convo.getRecipients().getCommaSepNames();
    }

    /**
     * A draft replaces the last message text with the draft label in the draft colour; otherwise
     * smiley spans are added to the snippet.
     */
    private CharSequence formatSnippet(Conversation convo) {
        SpannableStringBuilder buf;
        if (convo.hasDraft()) {
            String draft = mContext.getString(R.string.draft);
            buf = new SpannableStringBuilder(draft);
            ForegroundColorSpan span = new ForegroundColorSpan(mDraftColor);
            buf.setSpan(span, 0, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            SmileyParser parser = SmileyParser.getInstance();
            buf = parser.addSmileySpans(convo.getSnippet());
        }
        return buf;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates the layout given to the constructor; the holder must be set here because
        // bindView casts the tag without checking it.
        View view = super.newView(context, cursor, parent);

        InboxCache cache = new InboxCache();
        cache.parent = view;
        cache.imageView = (QuickContactBadge) view.findViewById(R.id.inbox_item_thumb);
        cache.nameView = (TtTextView) view.findViewById(R.id.inbox_item_name);
        cache.dateView = (TtTextView) view.findViewById(R.id.inbox_item_date);
        cache.messageView = (TtTextView) view.findViewById(R.id.inbox_item_text);
        cache.counterView = (TtTextView) view.findViewById(R.id.inbox_item_counter);
        view.setTag(cache);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // The listener runs after the base notification, so attached list views are told first.
        super.notifyDataSetChanged();

        if (mOnContentChangedListener != null) {
            mOnContentChangedListener.onDataSetChanged(this);
        }
    }

    /**
     * Only one listener is held; a new call replaces the previous one, and null removes it.
     */
    public void setOnContentChangedListener(OnContentChangedListener l) {
        mOnContentChangedListener = l;
    }

    //simple interface to notify views/activities when the adapter has changed.
    public interface OnContentChangedListener {
        void onDataSetChanged(InboxAdapter adapter);
    }
}
