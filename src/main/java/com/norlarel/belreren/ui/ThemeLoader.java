/*
 * Loads styling from a separately installed theme package and answers lookups for drawables,
 * styled attributes, strings and booleans by resource name. init reads preferences and, when a
 * theme package is selected and builds, stores the single loader in sInstance and sets
 * sThirdParty. The static helpers then read from that loader instead of app preferences. Instance
 * lookups turn a name into an id in the package's Resources and read it through mTheme or a fresh
 * theme. unload or release drops the loader and its caches.
 */
package com.norlarel.belreren.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import com.norlarel.belreren.util.GeneralUtil;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

import java.util.HashMap;

public class ThemeLoader {

    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;

    private static final String ATTR = "attr";
    private static final String POPUP_STYLE_ATTR_NAME = "Popup";

    public static final String THEME_SRC_ATTR = "tSrc";
    public static final String THEME_STYLE_ATTR = "tStyle";
    public static final String THEME_BG_ATTR = "tBackground";
    public static final String ATTR_CALL_LARGE_AVATAR = "avatarLarge";
    public static final String ATTR_CALL_TITLE_BG = "callTitleBg";
    public static final String ATTR_IN_CALL_BTNS_BG = "callBottomBg";

    public static final int THEME_DEFAULT = 0;
    public static final int THEME_DARK = 1;
    public static final int THEME_LIGHT = 2;
    /**
     * One of THEME_DEFAULT, THEME_DARK or THEME_LIGHT, set by the constructor from the package's
     * baseTheme string.
     */
    public int mBaseTheme;

    public interface ThemedView {
        void initialize(AttributeSet attrs);
    }

    /**
     * Each name array fixes the index order of the TypedArray built from it, so callers read entry
     * i as the value for name i. Reordering names shifts every later index.
     */
    static private final String[] INBOX_ATTR_NAMES =
    { "inboxItemBg", "inboxItemBgNew", "inboxItemBgSelected",
      "avatar", "avatarMulti",
            "inboxCountColor", "inboxDraftColor" };
    static private final String[] SEND_ATTR_NAMES =
    { "convoBg", "composeBg", "composeTextColor", "sendBtn" };
    static private final String[] MSG_ITEM_ATTR_NAMES =
    { "avatar", "msgListItemBorder",
      "msgIndDelivered", "msgIndError" };
    static private final String[] MSG_BG_ATTR_NAMES =
    { "msgSendBg", "msgRecvBg",
      "msgBlockSendBg", "msgBlockRecvBg",
      "msgBlockPadding" };
    static private final String[] POPUP_ATTR_NAMES =
    { "popupBg", "popupTitleBg", "sendBtn", "popupBtnCall", "popupBtnOpen",
      "popupBtnExit", "avatar" };
    static private final String[] COMPOSE_ATTR_NAMES =
    { "composeBg", "composeTextColor", "composeBtnSearch", "sendBtn" };
    /**
     * Set by init after a loader is built and cleared by unload. The static helpers test it before
     * dereferencing sInstance.
     */
    public static boolean sThirdParty = false;
    public static ThemeLoader sInstance;
    /**
     * Names whose resource ids initCachedValues loads into mIdCache up front.
     */
    private static final String[] CACHED_IDS_ATTR_NAMES =
    { "avatar", "avatarSmallMulti", "arrowSend", "arrowRecv" };

    /**
     * Maps an attribute name to the resource id the theme assigns it. A 0 is stored too when
     * nothing resolves, so a missing name is not looked up again.
     */
    private final HashMap<String, Integer> mIdCache = new HashMap<String, Integer>();
    /**
     * Maps an attribute name to its attribute id in the theme package. getLinkBtn and getPopupAttr
     * use it.
     */
    private final HashMap<String, Integer> mAttrIdCache = new HashMap<String, Integer>();
    private Context mAppContext;
    /**
     * Resources of the theme package. Names are resolved here with mPkg, while fallback drawables
     * come from mAppContext.
     */
    private Resources mRes;
    private Resources.Theme mTheme;
    /**
     * Built by loadDialerTheme and dropped by unloadDialerTheme.
     */
    private Resources.Theme mDialerTheme;

    public Drawable mDivotSend;
    public Drawable mDivotRecv;

    private String mPkg;
    private boolean mLeftAlignSentAvatar;
    private boolean mSendBtnUseText;

    private int mApiVersion;

    /**
     * When a package theme is loaded, its baseTheme takes the place of the preference value.
     */
    public static int getBaseTheme(Context context) {
        if (sThirdParty) {
            return sInstance.mBaseTheme;
        } else {
            return Prefs.getPreferences(context).getTheme();
        }
    }

    public static void applyDialogTheme() {
    }

    public static boolean leftAlignSentAvatar(Context context) {
        if (sThirdParty) {
            return sInstance.mLeftAlignSentAvatar;
        } else {
            // Without a package theme, sent avatars are left-aligned only for the default theme.
            // Dark (1) and light (2) give false.
            return Prefs.getPreferences(context).getTheme() ==
                THEME_DEFAULT;
        }
    }

    public static boolean useSendButtonText(Context context) {
        if (sThirdParty) {
            return sInstance.mSendBtnUseText;
        } else {
            // Reads the flag from the given context's current theme, and gives false when the
            // attribute is absent.
            TypedArray a = context.obtainStyledAttributes(
                    new int[] {R.attr.sendBtnUseText});
            boolean sendBtnUseText = a.getBoolean(0, false);
            a.recycle();
            return sendBtnUseText;
        }
    }

    public static boolean useConnectionStatusFloat(Context context) {
        TypedArray a = context.obtainStyledAttributes(
                new int[] {R.attr.statusFloat});
        boolean statusFloat = a.getBoolean(0, false);
        a.recycle();
        return statusFloat;
    }

    /**
     * Maps one of the app's link-status drawables to the matching attribute name in the theme
     * package. Any other id leaves attr at 0. If the attribute is unknown or the theme gives it no
     * drawable, the app's own drawable for localResId is returned instead.
     */
    public Drawable getLinkBtn(int localResId) {
        int attr = 0;
        Drawable d = null;
        switch (localResId) {
        case R.drawable.connected_bt:
            attr = getCachedAttrId("btnConnectedBt");
            break;
        case R.drawable.connecting_bt:
            attr = getCachedAttrId("btnConnectingBt");
            break;
        case R.drawable.disconnected_bt:
            attr = getCachedAttrId("btnDisabledBt");
            break;
        case R.drawable.connected_wifi:
            attr = getCachedAttrId("btnConnectedWifi");
            break;
        case R.drawable.connecting_wifi:
            attr = getCachedAttrId("btnConnectingWifi");
            break;
        case R.drawable.disconnected_wifi:
            attr = getCachedAttrId("btnDisabledWifi");
            break;
        default:
            break;
        }
        log("getLinkButton attr=" + attr);
        if (attr != 0) {
            TypedArray a = mTheme.obtainStyledAttributes(new int [] {attr});
            d = a.getDrawable(0);
            a.recycle();
        }
        if (d == null) {
            d = mAppContext.getResources().getDrawable(localResId);
        }
        return d;
    }

    /**
     * Resolves style to a style id through the theme attribute and returns null when that gives 0.
     * Otherwise it reads from a fresh theme with only that style applied, so values come from the
     * style rather than from mTheme.
     */
    public TypedArray getStyledAttr(String style, int[] attr) {
        int styleId = getCachedResIdForAttr(style);
        log("ThemeLoader getStyledAttr " + style + ", " + styleId);
        if (styleId == 0) {
            return null;
        }
        Resources.Theme theme = mRes.newTheme();
        theme.applyStyle(styleId, true);
        return theme.obtainStyledAttributes(styleId, attr);
    }

    /**
     * Unlike the other getters, this one reuses cached attribute ids. Indexes follow
     * POPUP_ATTR_NAMES.
     */
    public TypedArray getPopupAttr() {
        final int[] attr = new int[POPUP_ATTR_NAMES.length];
        for (int i = 0; i < POPUP_ATTR_NAMES.length; i++) {
            attr[i] = getCachedAttrId(POPUP_ATTR_NAMES[i]);
        }
        return mTheme.obtainStyledAttributes(attr);
    }

    public TypedArray getInboxResIds() {
        final int[] attr = new int[INBOX_ATTR_NAMES.length];
        for (int i = 0; i < INBOX_ATTR_NAMES.length; i++) {
            attr[i] = mRes.getIdentifier(INBOX_ATTR_NAMES[i], ATTR, mPkg);
        }
        return mTheme.obtainStyledAttributes(attr);
    }

    public TypedArray getSendAttr() {
        final int[] attr = new int[SEND_ATTR_NAMES.length];
        for (int i = 0; i < SEND_ATTR_NAMES.length; i++) {
            attr[i] = mRes.getIdentifier(SEND_ATTR_NAMES[i], ATTR, mPkg);
        }
        return mTheme.obtainStyledAttributes(attr);
    }

    /**
     * Reads from a new theme built from the package's Compose style alone, not from mTheme.
     */
    public TypedArray getComposeAttr() {
        final int composeStyleId =
            mRes.getIdentifier("Compose", "style", mPkg);
        final int[] attr = new int[COMPOSE_ATTR_NAMES.length];
        for (int i = 0; i < COMPOSE_ATTR_NAMES.length; i++) {
            attr[i] = mRes.getIdentifier(COMPOSE_ATTR_NAMES[i], ATTR, mPkg);
        }
        Resources.Theme theme = mRes.newTheme();
        theme.applyStyle(composeStyleId, true);
        return theme.obtainStyledAttributes(attr);
    }

    public TypedArray getMsgItemAttr() {
        final int[] attr = new int[MSG_ITEM_ATTR_NAMES.length];
        for (int i = 0; i < MSG_ITEM_ATTR_NAMES.length; i++) {
            attr[i] = mRes.getIdentifier(MSG_ITEM_ATTR_NAMES[i], ATTR, mPkg);
        }
        return mTheme.obtainStyledAttributes(attr);
    }
    public TypedArray getMsgItemBgAttr() {
        final int[] attr = new int[MSG_BG_ATTR_NAMES.length];
        for (int i = 0; i < MSG_BG_ATTR_NAMES.length; i++) {
            attr[i] = mRes.getIdentifier(MSG_BG_ATTR_NAMES[i], ATTR, mPkg);
        }
        return mTheme.obtainStyledAttributes(attr);
    }

    /**
     * resId must be an id in the theme package. On NotFoundException, defDrawableId is loaded from
     * the app's own resources.
     */
    public Drawable getDrawable(int resId, int defDrawableId) {
        log("ThemeLoader getDrawable");
        Drawable d;
        try {
            d = mRes.getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            d = mAppContext.getResources().getDrawable(defDrawableId);
        }
        return d;
    }

    /**
     * An attribute that resolves to nothing gives id 0, so getDrawable throws and the fallback is
     * used. A defDrawableId of 0 gives null instead of a fallback.
     */
    public Drawable getCachedIdDrawableForAttr(String attrName, int defDrawableId) {
        log("ThemeLoader getCachedDrawableForAttr " + attrName + ", " + defDrawableId);
        int id = getCachedResIdForAttr(attrName);
        Drawable drawable;
        try {
            drawable = mRes.getDrawable(id);
        } catch (Resources.NotFoundException e) {
            drawable = defDrawableId == 0 ? null :
                mAppContext.getResources().getDrawable(defDrawableId);
        }
        return drawable;
    }

    /**
     * Same cached lookup with no fallback, giving null when the resource is missing.
     */
    public Drawable getCachedIdDrawableForAttr(String attrName) {
        int id = getCachedResIdForAttr(attrName);
        Drawable drawable = null;
        try {
            drawable = mRes.getDrawable(id);
        } catch (Resources.NotFoundException e) {
        }
        return drawable;
    }

    /**
     * Resolves the attribute afresh through mTheme on every call. Gives null when the name is
     * unknown or the theme gives no drawable.
     */
    public Drawable getDrawableForAttr(String attrName) {
        log("ThemeLoader getDrawableForAttr " + attrName);
        int attrId = mRes.getIdentifier(attrName, ATTR, mPkg);
        Drawable drawable = null;
        if (attrId != 0) {
            TypedArray a = mTheme.obtainStyledAttributes(new int[] {attrId});
            drawable = a.getDrawable(0);
            a.recycle();
        }
        return drawable;
    }

    /**
     * The default is used only when the attribute name does not exist in the package. A known
     * attribute that the theme leaves unset still gives null.
     */
    public Drawable getDrawableForAttr(String attrName, int defDrawableId) {
        log("ThemeLoader getDrawableForAttr " + attrName + ", " + defDrawableId);
        Drawable d = null;
        int attrId = mRes.getIdentifier(attrName, ATTR, mPkg);
        if (attrId != 0) {
            TypedArray a = mTheme.obtainStyledAttributes(new int[] {attrId});
            d = a.getDrawable(0);
            a.recycle();
        } else {
            if (defDrawableId != 0) {
                d = mAppContext.getResources().getDrawable(defDrawableId);
            }
        }
        return d;
    }

    /**
     * Leaves the current icon in place when the theme gives none.
     */
    public void setMenuIcon(MenuItem menuItem, String attrName) {
        Drawable d = getDrawableForAttr(attrName);
        if (d != null) {
            menuItem.setIcon(d);
        }
    }

    /**
     * cacheResId picks the mIdCache path, which remembers the resource id per name, over a fresh
     * theme lookup. Either way, a null drawable leaves the current background.
     */
    public void setViewBackground(View view, String attrName, boolean cacheResId) {
        Drawable d =
            cacheResId ? getCachedIdDrawableForAttr(attrName) :
                getDrawableForAttr(attrName);
        if (d != null) {
            GeneralUtil.setBackgroundCompat(view, d);
        }
    }

    /**
     * An unknown name gives id 0, and getString then throws Resources.NotFoundException. The
     * constructor relies on this for baseTheme.
     */
    public String getString(String name) {
        int resId = mRes.getIdentifier(name, "string", mPkg);
        return mRes.getString(resId);
    }

    public boolean getBoolean(String name) {
        int resId = mRes.getIdentifier(name, "bool", mPkg);
        return mRes.getBoolean(resId);
    }

    /**
     * The first call for a name resolves the attribute to a resource id through mTheme and caches
     * it, even when it is 0. For example, "avatar" is already filled in by initCachedValues, so
     * its first call hits the cache.
     */
    int getCachedResIdForAttr(String attrName) {
        log("ThemeLoader getCachedIdForAttr" + attrName);
        Integer id = mIdCache.get(attrName);
        int resId;
        if (id != null) {
            resId = id.intValue();
        } else {
            int attrId = mRes.getIdentifier(attrName, ATTR, mPkg);
            TypedArray a = mTheme.obtainStyledAttributes(new int[] {attrId});
            resId = a.getResourceId(0, 0);
            a.recycle();
            mIdCache.put(attrName, resId);
        }
        return resId;
    }

    /**
     * Caches only the name-to-attribute-id step. The value itself is still read from the theme
     * each time.
     */
    private int getCachedAttrId(String attrName) {
        log("ThemeLoader getCachedIdForAttr" + attrName);
        Integer id = mAttrIdCache.get(attrName);
        int attrId;
        if (id != null) {
            attrId = id.intValue();
        } else {
            attrId = mRes.getIdentifier(attrName, ATTR, mPkg);
            mAttrIdCache.put(attrName, attrId);
        }
        return attrId;
    }

    void log(String s) {
    }

    /**
     * Gives null unless a package theme is loaded and has a style named themeName. The result is a
     * new theme with only that style applied.
     */
    public Resources.Theme loadTheme(String themeName) {
        Resources.Theme theme = null;
        if (sThirdParty && mRes != null) {
            theme = mRes.newTheme();
            final int themeId = mRes.getIdentifier(themeName, "style", mPkg);
            if (themeId == 0) {
                theme = null;
            } else {
                theme.applyStyle(themeId, true);
            }
        }
        return theme;
    }

    /**
     * Without a DialerTheme style in the package, the new theme is left with no style applied.
     */
    public void loadDialerTheme() {
        if (sThirdParty) {
            mDialerTheme = mRes.newTheme();
            final int themeId = mRes.getIdentifier("DialerTheme", "style", mPkg);
            if (themeId != 0) {
                mDialerTheme.applyStyle(themeId, true);
            }
        }
    }

    public void unloadDialerTheme() {
        if (mDialerTheme != null) {
            mDialerTheme = null;
        }
    }

    private void initCachedValues() {
        log("ThemeLoader initCachedValues");
        final int[] attr = new int[CACHED_IDS_ATTR_NAMES.length];
        int i;
        for (i = 0; i < CACHED_IDS_ATTR_NAMES.length; i++) {
            attr[i] = mRes.getIdentifier(CACHED_IDS_ATTR_NAMES[i], ATTR, mPkg);
        }
        // Position i in a maps back to CACHED_IDS_ATTR_NAMES[i], because the loop runs over
        // a.length().
        TypedArray a = mTheme.obtainStyledAttributes(attr);
        for (i = 0; i < a.length(); i++) {
            mIdCache.put(CACHED_IDS_ATTR_NAMES[i],
                         a.getResourceId(i, 0));
        }
        a.recycle();
        log("ThemeLoader initCachedValues done");
    }

    /**
     * A missing TabletTalkTheme style or baseTheme string raises NameNotFoundException. init
     * catches it and stays on the built-in theme.
     */
    private ThemeLoader(Context context, String pkg)
    throws PackageManager.NameNotFoundException {
        log("ThemeLoader const called");
        mAppContext = context.getApplicationContext();
        mRes = context.getPackageManager().getResourcesForApplication(pkg);
        mPkg = pkg;
        mTheme = mRes.newTheme();
        final int themeId = mRes.getIdentifier("TabletTalkTheme", "style", mPkg);
        if (themeId == 0) {
            throw new PackageManager.NameNotFoundException();
        }
        try {
            String base = getString("baseTheme");
            log("ThemeLoader const: base = " + base);
            // Matching ignores case. "Dark" gives THEME_DARK (1), "LIGHT" gives THEME_LIGHT (2),
            // and any other value gives THEME_DEFAULT (0).
            if (base.equalsIgnoreCase("dark")) {
                mBaseTheme = THEME_DARK;
            } else if(base.equalsIgnoreCase("light")) {
                mBaseTheme = THEME_LIGHT;
            } else {
                mBaseTheme = THEME_DEFAULT;
            }
        } catch (Resources.NotFoundException e) {
            throw new PackageManager.NameNotFoundException();
        }
        // The style must be applied before initCachedValues, because the cache reads resource ids
        // through mTheme.
        mTheme.applyStyle(themeId, true);
        initCachedValues();
    }

    /**
     * Clears the caches and sInstance but leaves sThirdParty as it was. unload resets both.
     */
    public void release() {
        mIdCache.clear();
        mAttrIdCache.clear();
        ThemeLoader.sInstance = null;
    }

    public static void init(Context context) {
        // -1 selects a third-party theme package
        if (Prefs.getPreferences(context).getTheme() == -1) {
            // If the loader cannot be built for this package, the app stays on its built-in theme
            // with sThirdParty false.
            String pkg = Prefs.getSharedPreferences(context).getString(
                    "themePkg", null);
            try {
                sInstance = new ThemeLoader(context, pkg);
                sThirdParty = true;
            } catch (PackageManager.NameNotFoundException e) {
                sInstance = null;
                sThirdParty = false;
            }
        } else {
            sInstance = null;
            sThirdParty = false;
        }
    }

    /**
     * Works whether or not a loader exists, and ends with no instance and sThirdParty false.
     */
    public static void unload() {
        if (sInstance != null) {
            sInstance.release();
        }
        sInstance = null;
        sThirdParty = false;
    }
}
