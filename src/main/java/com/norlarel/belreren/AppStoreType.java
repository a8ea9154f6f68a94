/*
 * Identifies the store build the app is distributed through, with each constant carrying a review
 * link and a themes link. Static helpers map a constant to its FAQ page name and to its
 * welcome-screen string resources. The current value is read from TabletTalk.appStoreType through
 * getAppStoreType. DYNAVOX has no links, since both are null, and NOOK reuses the PLAY links.
 */
package com.norlarel.belreren;

import com.belreren.dynavox.phone.R;

public enum AppStoreType {
    // Order matters: KINDLE and NOOK reuse the links of constants declared above them
    PLAY( "market://details?id=com.norlarel.belreren", "market://search?q=Tablet Talk Theme"),
    AMAZON( "http://www.amazon.com/gp/mas/dl/android?p=com.norlarel.amazon.belreren", "http://www.amazon.com/gp/mas/dl/android?s=com.belreren.theme&showAll=1"),
    KINDLE( AMAZON.getReviewLink(), AMAZON.getThemesLink()),
    DYNAVOX( null, null),
    NOOK( PLAY.getReviewLink(), PLAY.getThemesLink());

    /**
     * NOOK matches no case and falls to the default, so it gets the same page as PLAY; a null type
     * throws NullPointerException when the switch runs.
     */
    public static String getFaqPage(final AppStoreType type) {
        String page;
        switch( type) {
            case PLAY:   page = "faq.html"; break;
            case AMAZON: page = "faq_amazon.html"; break;
            case KINDLE: page = "faq_amazon.html"; break;
            case DYNAVOX:page = "faq_dynavox.html"; break;
            default:     page = "faq.html"; break;
        }
        return page;
    }

    /**
     * The parameter is ignored, so every store gets the same three titles.
     */
    public static int[] getWelcomeTitleRes(final AppStoreType type) {
        return WELCOME_TITLE_RES;
    }

    /**
     * Returns one of three arrays that differ only in the middle install step; for example, KINDLE
     * yields welcome_intro, welcome_install_amazon, welcome_finale, and each entry lines up index
     * for index with the title array.
     */
    public static int[] getWelcomeTextRes(final AppStoreType type) {
        int[] textRes;
        switch( type) {
            case PLAY:   textRes = WELCOME_TEXT_RES; break;
            case AMAZON: textRes = WELCOME_TEXT_RES_AMAZON; break;
            case KINDLE: textRes = WELCOME_TEXT_RES_AMAZON; break;
            case DYNAVOX:textRes = WELCOME_TEXT_RES_DYNAVOX; break;
            default:     textRes = WELCOME_TEXT_RES; break;
        }
        return textRes;
    }

    public static AppStoreType getAppStoreType() {
        return TabletTalk.appStoreType;
    }

    public String getReviewLink() {
        return linkReview;
    }
    public String getThemesLink() {
        return linkThemes;
    }

    private final String linkReview;
    private final String linkThemes;
    private static final int[] WELCOME_TITLE_RES = { R.string.welcome_intro_title, R.string.welcome_install_title, R.string.welcome_finale_title};
    private static final int[] WELCOME_TEXT_RES = { R.string.welcome_intro, R.string.welcome_install, R.string.welcome_finale};
    private static final int[] WELCOME_TEXT_RES_AMAZON = { R.string.welcome_intro, R.string.welcome_install_amazon, R.string.welcome_finale};
    private static final int[] WELCOME_TEXT_RES_DYNAVOX = { R.string.welcome_intro, R.string.welcome_install_dynavox, R.string.welcome_finale};

    AppStoreType( final String linkReview, final String linkThemes) {
        this.linkReview = linkReview;
        this.linkThemes = linkThemes;
    }
}
