package com.garvelin.framework;

public final class R {
  public static final class anim {
    public static int fade_in = 0x7f040001;
    public static int fragment_slide_in_left = 0x7f040002;
    public static int fragment_slide_in_right = 0x7f040003;
    public static int fragment_slide_out_left = 0x7f040004;
    public static int fragment_slide_out_right = 0x7f040005;
  }
  public static final class attr {
    public static int adSize = 0x7f010000;
    public static int adSizes = 0x7f010001;
    public static int adUnitId = 0x7f010002;
    public static int mapType = 0x7f010003;
    public static int cameraBearing = 0x7f010004;
    public static int cameraTargetLat = 0x7f010005;
    public static int cameraTargetLng = 0x7f010006;
    public static int cameraTilt = 0x7f010007;
    public static int cameraZoom = 0x7f010008;
    public static int uiCompass = 0x7f010009;
    public static int uiRotateGestures = 0x7f01000a;
    public static int uiScrollGestures = 0x7f01000b;
    public static int uiTiltGestures = 0x7f01000c;
    public static int uiZoomControls = 0x7f01000d;
    public static int uiZoomGestures = 0x7f01000e;
    public static int useViewLifecycle = 0x7f01000f;
    public static int zOrderOnTop = 0x7f010010;
    public static int titleTextStyle = 0x7f01003f;
    public static int subtitleTextStyle = 0x7f010040;
    public static int background = 0x7f010041;
    public static int backgroundSplit = 0x7f010042;
    public static int height = 0x7f010043;
    public static int divider = 0x7f010044;
    public static int actionBarTabStyle = 0x7f010045;
    public static int actionBarTabBarStyle = 0x7f010046;
    public static int actionBarTabTextStyle = 0x7f010047;
    public static int actionOverflowButtonStyle = 0x7f010048;
    public static int actionBarStyle = 0x7f010049;
    public static int actionBarSplitStyle = 0x7f01004a;
    public static int actionBarWidgetTheme = 0x7f01004b;
    public static int actionBarSize = 0x7f01004c;
    public static int actionBarDivider = 0x7f01004d;
    public static int actionBarItemBackground = 0x7f01004e;
    public static int actionMenuTextAppearance = 0x7f01004f;
    public static int actionMenuTextColor = 0x7f010050;
    public static int actionModeStyle = 0x7f010051;
    public static int actionModeCloseButtonStyle = 0x7f010052;
    public static int actionModeBackground = 0x7f010053;
    public static int actionModeSplitBackground = 0x7f010054;
    public static int actionModeCloseDrawable = 0x7f010055;
    public static int actionModeShareDrawable = 0x7f010056;
    public static int actionModePopupWindowStyle = 0x7f010057;
    public static int buttonStyleSmall = 0x7f010058;
    public static int selectableItemBackground = 0x7f010059;
    public static int windowContentOverlay = 0x7f01005a;
    public static int textAppearanceLargePopupMenu = 0x7f01005b;
    public static int textAppearanceSmallPopupMenu = 0x7f01005c;
    public static int textAppearanceSmall = 0x7f01005d;
    public static int textColorPrimary = 0x7f01005e;
    public static int textColorPrimaryDisableOnly = 0x7f01005f;
    public static int textColorPrimaryInverse = 0x7f010060;
    public static int spinnerItemStyle = 0x7f010061;
    public static int spinnerDropDownItemStyle = 0x7f010062;
    public static int searchAutoCompleteTextView = 0x7f010063;
    public static int searchDropdownBackground = 0x7f010064;
    public static int searchViewCloseIcon = 0x7f010065;
    public static int searchViewGoIcon = 0x7f010066;
    public static int searchViewSearchIcon = 0x7f010067;
    public static int searchViewVoiceIcon = 0x7f010068;
    public static int searchViewEditQuery = 0x7f010069;
    public static int searchViewEditQueryBackground = 0x7f01006a;
    public static int searchViewTextField = 0x7f01006b;
    public static int searchViewTextFieldRight = 0x7f01006c;
    public static int textColorSearchUrl = 0x7f01006d;
    public static int searchResultListItemHeight = 0x7f01006e;
    public static int textAppearanceSearchResultTitle = 0x7f01006f;
    public static int textAppearanceSearchResultSubtitle = 0x7f010070;
    public static int listPreferredItemHeightSmall = 0x7f010071;
    public static int listPreferredItemPaddingLeft = 0x7f010072;
    public static int listPreferredItemPaddingRight = 0x7f010073;
    public static int textAppearanceListItemSmall = 0x7f010074;
    public static int windowMinWidthMajor = 0x7f010075;
    public static int windowMinWidthMinor = 0x7f010076;
    public static int dividerVertical = 0x7f010077;
    public static int actionDropDownStyle = 0x7f010078;
    public static int actionButtonStyle = 0x7f010079;
    public static int homeAsUpIndicator = 0x7f01007a;
    public static int dropDownListViewStyle = 0x7f01007b;
    public static int popupMenuStyle = 0x7f01007c;
    public static int dropdownListPreferredItemHeight = 0x7f01007d;
    public static int actionSpinnerItemStyle = 0x7f01007e;
    public static int windowNoTitle = 0x7f01007f;
    public static int windowActionBar = 0x7f010080;
    public static int windowActionBarOverlay = 0x7f010081;
    public static int windowActionModeOverlay = 0x7f010082;
    public static int windowSplitActionBar = 0x7f010083;
    public static int listPopupWindowStyle = 0x7f010084;
    public static int activityChooserViewStyle = 0x7f010085;
    public static int activatedBackgroundIndicator = 0x7f010086;
    public static int dropDownHintAppearance = 0x7f010087;
    public static int navigationMode = 0x7f010088;
    public static int displayOptions = 0x7f010089;
    public static int title = 0x7f01008a;
    public static int subtitle = 0x7f01008b;
    public static int icon = 0x7f01008c;
    public static int logo = 0x7f01008d;
    public static int backgroundStacked = 0x7f01008e;
    public static int customNavigationLayout = 0x7f01008f;
    public static int homeLayout = 0x7f010090;
    public static int progressBarStyle = 0x7f010091;
    public static int indeterminateProgressStyle = 0x7f010092;
    public static int progressBarPadding = 0x7f010093;
    public static int itemPadding = 0x7f010094;
    public static int itemTextAppearance = 0x7f010095;
    public static int horizontalDivider = 0x7f010096;
    public static int verticalDivider = 0x7f010097;
    public static int headerBackground = 0x7f010098;
    public static int itemBackground = 0x7f010099;
    public static int windowAnimationStyle = 0x7f01009a;
    public static int itemIconDisabledAlpha = 0x7f01009b;
    public static int preserveIconSpacing = 0x7f01009c;
    public static int initialActivityCount = 0x7f01009d;
    public static int expandActivityOverflowButtonDrawable = 0x7f01009e;
    public static int iconifiedByDefault = 0x7f01009f;
    public static int queryHint = 0x7f0100a0;
    public static int slideThumb = 0x7f0100b4;
    public static int slideInnerThumbOne = 0x7f0100b5;
    public static int slideInnerThumbTwo = 0x7f0100b6;
    public static int slideOuterThumbOne = 0x7f0100b7;
    public static int slideLeftDrawable = 0x7f0100b8;
    public static int slideRightDrawable = 0x7f0100b9;
    public static int slideTrack = 0x7f0100ba;
    public static int slideTextOn = 0x7f0100bb;
    public static int slideTextOff = 0x7f0100bc;
    public static int slideDrawableOn = 0x7f0100bd;
    public static int slideDrawableOff = 0x7f0100be;
    public static int slidePushStyle = 0x7f0100bf;
    public static int slideTextOnThumb = 0x7f0100c0;
    public static int slideThumbExtraMovement = 0x7f0100c1;
    public static int slideThumbTextPadding = 0x7f0100c2;
    public static int slideTrackTextPadding = 0x7f0100c3;
    public static int slideSwitchTextAppearanceAttrib = 0x7f0100c4;
    public static int slideSwitchMinWidth = 0x7f0100c5;
    public static int slideSwitchMinHeight = 0x7f0100c6;
    public static int slideSwitchPadding = 0x7f0100c7;
    public static int slideLeftBackground = 0x7f0100c8;
    public static int slideRightBackground = 0x7f0100c9;
    public static int slideBackgroundMask = 0x7f0100ca;
    public static int slideOrientation = 0x7f0100cb;
    public static int textColor = 0x7f0100cc;
    public static int textSize = 0x7f0100cd;
    public static int textStyle = 0x7f0100ce;
    public static int MySliderTypeface = 0x7f0100cf;
    public static int textColorHighlight = 0x7f0100d0;
    public static int textColorHint = 0x7f0100d1;
    public static int textColorLink = 0x7f0100d2;
    public static int textAllCaps = 0x7f0100d3;
    public static int MySliderStyleAttr = 0x7f0100d4;
    public static int mySwitchTypeface = 0x7f0100d5;
    public static int mySwitchStyleAttr = 0x7f0100d6;
  }

  public static final class styleable {
    public static final int[] AdsAttrs = {
        0x7f010000, 0x7f010001, 0x7f010002
    };
    public static int AdsAttrs_adSize = 0;
    public static int AdsAttrs_adSizes = 1;
    public static int AdsAttrs_adUnitId = 2;

    public static final int[] MapAttrs = {
        0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
        0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c,
        0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010
    };
    public static int MapAttrs_mapType = 0;
    public static int MapAttrs_cameraBearing = 1;
    public static int MapAttrs_cameraTargetLat = 2;
    public static int MapAttrs_cameraTargetLng = 3;
    public static int MapAttrs_cameraTilt = 4;
    public static int MapAttrs_cameraZoom = 5;
    public static int MapAttrs_uiCompass = 6;
    public static int MapAttrs_uiRotateGestures = 7;
    public static int MapAttrs_uiScrollGestures = 8;
    public static int MapAttrs_uiTiltGestures = 9;
    public static int MapAttrs_uiZoomControls = 10;
    public static int MapAttrs_uiZoomGestures = 11;
    public static int MapAttrs_useViewLifecycle = 12;
    public static int MapAttrs_zOrderOnTop = 13;

    public static final int[] MySlider = {
        0x7f0100b4, 0x7f0100b5, 0x7f0100b6, 0x7f0100b7, 0x7f0100b8,
        0x7f0100b9, 0x7f0100ba, 0x7f0100bb, 0x7f0100bc, 0x7f0100bd,
        0x7f0100be, 0x7f0100bf, 0x7f0100c0, 0x7f0100c1, 0x7f0100c2,
        0x7f0100c3, 0x7f0100c4, 0x7f0100c5, 0x7f0100c6, 0x7f0100c7,
        0x7f0100c8, 0x7f0100c9, 0x7f0100ca, 0x7f0100cb
    };
    public static int MySlider_slideThumb = 0;
    public static int MySlider_slideInnerThumbOne = 1;
    public static int MySlider_slideInnerThumbTwo = 2;
    public static int MySlider_slideOuterThumbOne = 3;
    public static int MySlider_slideLeftDrawable = 4;
    public static int MySlider_slideRightDrawable = 5;
    public static int MySlider_slideTrack = 6;
    public static int MySlider_slideTextOn = 7;
    public static int MySlider_slideTextOff = 8;
    public static int MySlider_slideDrawableOn = 9;
    public static int MySlider_slideDrawableOff = 10;
    public static int MySlider_slidePushStyle = 11;
    public static int MySlider_slideTextOnThumb = 12;
    public static int MySlider_slideThumbExtraMovement = 13;
    public static int MySlider_slideThumbTextPadding = 14;
    public static int MySlider_slideTrackTextPadding = 15;
    public static int MySlider_slideSwitchTextAppearanceAttrib = 16;
    public static int MySlider_slideSwitchMinWidth = 17;
    public static int MySlider_slideSwitchMinHeight = 18;
    public static int MySlider_slideSwitchPadding = 19;
    public static int MySlider_slideLeftBackground = 20;
    public static int MySlider_slideRightBackground = 21;
    public static int MySlider_slideBackgroundMask = 22;
    public static int MySlider_slideOrientation = 23;

    public static final int[] MySliderTextAppearanceAttrib = {
        0x7f0100cc, 0x7f0100cd, 0x7f0100ce, 0x7f0100cf, 0x7f0100d0,
        0x7f0100d1, 0x7f0100d2, 0x7f0100d3
    };
    public static int MySliderTextAppearanceAttrib_textColor = 0;
    public static int MySliderTextAppearanceAttrib_textSize = 1;
    public static int MySliderTextAppearanceAttrib_textStyle = 2;
    public static int MySliderTextAppearanceAttrib_MySliderTypeface = 3;
    public static int MySliderTextAppearanceAttrib_textColorHighlight = 4;
    public static int MySliderTextAppearanceAttrib_textColorHint = 5;
    public static int MySliderTextAppearanceAttrib_textColorLink = 6;
    public static int MySliderTextAppearanceAttrib_textAllCaps = 7;

    public static final int[] MySwitch = {
        0x7f0100b4, 0x7f0100ba, 0x7f0100bb, 0x7f0100bc, 0x7f0100bd,
        0x7f0100be, 0x7f0100bf, 0x7f0100c0, 0x7f0100c1, 0x7f0100c2,
        0x7f0100c3, 0x7f0100c4, 0x7f0100c5, 0x7f0100c6, 0x7f0100c7,
        0x7f0100c8, 0x7f0100c9, 0x7f0100ca, 0x7f0100cb
    };
    public static int MySwitch_slideThumb = 0;
    public static int MySwitch_slideTrack = 1;
    public static int MySwitch_slideTextOn = 2;
    public static int MySwitch_slideTextOff = 3;
    public static int MySwitch_slideDrawableOn = 4;
    public static int MySwitch_slideDrawableOff = 5;
    public static int MySwitch_slidePushStyle = 6;
    public static int MySwitch_slideTextOnThumb = 7;
    public static int MySwitch_slideThumbExtraMovement = 8;
    public static int MySwitch_slideThumbTextPadding = 9;
    public static int MySwitch_slideTrackTextPadding = 10;
    public static int MySwitch_slideSwitchTextAppearanceAttrib = 11;
    public static int MySwitch_slideSwitchMinWidth = 12;
    public static int MySwitch_slideSwitchMinHeight = 13;
    public static int MySwitch_slideSwitchPadding = 14;
    public static int MySwitch_slideLeftBackground = 15;
    public static int MySwitch_slideRightBackground = 16;
    public static int MySwitch_slideBackgroundMask = 17;
    public static int MySwitch_slideOrientation = 18;

    public static final int[] SherlockActionBar = {
        0x7f01003f, 0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043,
        0x7f010044, 0x7f010088, 0x7f010089, 0x7f01008a, 0x7f01008b,
        0x7f01008c, 0x7f01008d, 0x7f01008e, 0x7f01008f, 0x7f010090,
        0x7f010091, 0x7f010092, 0x7f010093, 0x7f010094
    };
    public static int SherlockActionBar_titleTextStyle = 0;
    public static int SherlockActionBar_subtitleTextStyle = 1;
    public static int SherlockActionBar_background = 2;
    public static int SherlockActionBar_backgroundSplit = 3;
    public static int SherlockActionBar_height = 4;
    public static int SherlockActionBar_divider = 5;
    public static int SherlockActionBar_navigationMode = 6;
    public static int SherlockActionBar_displayOptions = 7;
    public static int SherlockActionBar_title = 8;
    public static int SherlockActionBar_subtitle = 9;
    public static int SherlockActionBar_icon = 10;
    public static int SherlockActionBar_logo = 11;
    public static int SherlockActionBar_backgroundStacked = 12;
    public static int SherlockActionBar_customNavigationLayout = 13;
    public static int SherlockActionBar_homeLayout = 14;
    public static int SherlockActionBar_progressBarStyle = 15;
    public static int SherlockActionBar_indeterminateProgressStyle = 16;
    public static int SherlockActionBar_progressBarPadding = 17;
    public static int SherlockActionBar_itemPadding = 18;

    public static final int[] SherlockActionMenuItemView = {
        0x0101013f
    };
    public static int SherlockActionMenuItemView_android_minWidth = 0;

    public static final int[] SherlockActionMode = {
        0x7f01003f, 0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043
    };
    public static int SherlockActionMode_titleTextStyle = 0;
    public static int SherlockActionMode_subtitleTextStyle = 1;
    public static int SherlockActionMode_background = 2;
    public static int SherlockActionMode_backgroundSplit = 3;
    public static int SherlockActionMode_height = 4;

    public static final int[] SherlockActivityChooserView = {
        0x010100d4, 0x7f01009d, 0x7f01009e
    };
    public static int SherlockActivityChooserView_android_background = 0;
    public static int SherlockActivityChooserView_initialActivityCount = 1;
    public static int SherlockActivityChooserView_expandActivityOverflowButtonDrawable = 2;

    public static final int[] SherlockMenuGroup = {
        0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 0x010101df,
        0x010101e0
    };
    public static int SherlockMenuGroup_android_enabled = 0;
    public static int SherlockMenuGroup_android_id = 1;
    public static int SherlockMenuGroup_android_visible = 2;
    public static int SherlockMenuGroup_android_menuCategory = 3;
    public static int SherlockMenuGroup_android_orderInCategory = 4;
    public static int SherlockMenuGroup_android_checkableBehavior = 5;

    public static final int[] SherlockMenuItem = {
        0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 0x01010194,
        0x010101de, 0x010101df, 0x010101e1, 0x010101e2, 0x010101e3,
        0x010101e4, 0x010101e5, 0x0101026f, 0x010102d9, 0x010102fb,
        0x010102fc, 0x01010389
    };
    public static int SherlockMenuItem_android_icon = 0;
    public static int SherlockMenuItem_android_enabled = 1;
    public static int SherlockMenuItem_android_id = 2;
    public static int SherlockMenuItem_android_checked = 3;
    public static int SherlockMenuItem_android_visible = 4;
    public static int SherlockMenuItem_android_menuCategory = 5;
    public static int SherlockMenuItem_android_orderInCategory = 6;
    public static int SherlockMenuItem_android_title = 7;
    public static int SherlockMenuItem_android_titleCondensed = 8;
    public static int SherlockMenuItem_android_alphabeticShortcut = 9;
    public static int SherlockMenuItem_android_numericShortcut = 10;
    public static int SherlockMenuItem_android_checkable = 11;
    public static int SherlockMenuItem_android_onClick = 12;
    public static int SherlockMenuItem_android_showAsAction = 13;
    public static int SherlockMenuItem_android_actionLayout = 14;
    public static int SherlockMenuItem_android_actionViewClass = 15;
    public static int SherlockMenuItem_android_actionProviderClass = 16;

    public static final int[] SherlockMenuView = {
        0x7f010095, 0x7f010096, 0x7f010097, 0x7f010098, 0x7f010099,
        0x7f01009a, 0x7f01009b, 0x7f01009c
    };
    public static int SherlockMenuView_itemTextAppearance = 0;
    public static int SherlockMenuView_horizontalDivider = 1;
    public static int SherlockMenuView_verticalDivider = 2;
    public static int SherlockMenuView_headerBackground = 3;
    public static int SherlockMenuView_itemBackground = 4;
    public static int SherlockMenuView_windowAnimationStyle = 5;
    public static int SherlockMenuView_itemIconDisabledAlpha = 6;
    public static int SherlockMenuView_preserveIconSpacing = 7;

    public static final int[] SherlockSearchView = {
        0x0101011f, 0x01010220, 0x01010264, 0x7f01009f, 0x7f0100a0
    };
    public static int SherlockSearchView_android_maxWidth = 0;
    public static int SherlockSearchView_android_inputType = 1;
    public static int SherlockSearchView_android_imeOptions = 2;
    public static int SherlockSearchView_iconifiedByDefault = 3;
    public static int SherlockSearchView_queryHint = 4;

    public static final int[] SherlockSpinner = {
        0x010100af, 0x01010175, 0x01010176, 0x0101017b, 0x01010262,
        0x010102ac, 0x010102ad, 0x01010411
    };
    public static int SherlockSpinner_android_gravity = 0;
    public static int SherlockSpinner_android_dropDownSelector = 1;
    public static int SherlockSpinner_android_popupBackground = 2;
    public static int SherlockSpinner_android_prompt = 3;
    public static int SherlockSpinner_android_dropDownWidth = 4;
    public static int SherlockSpinner_android_dropDownHorizontalOffset = 5;
    public static int SherlockSpinner_android_dropDownVerticalOffset = 6;
    public static int SherlockSpinner_android_popupPromptView = 7;

    public static final int[] SherlockTheme = {
        0x7f010045, 0x7f010046, 0x7f010047, 0x7f010048, 0x7f010049,
        0x7f01004a, 0x7f01004b, 0x7f01004c, 0x7f01004d, 0x7f01004e,
        0x7f01004f, 0x7f010050, 0x7f010051, 0x7f010052, 0x7f010053,
        0x7f010054, 0x7f010055, 0x7f010056, 0x7f010057, 0x7f010058,
        0x7f010059, 0x7f01005a, 0x7f01005b, 0x7f01005c, 0x7f01005d,
        0x7f01005e, 0x7f01005f, 0x7f010060, 0x7f010061, 0x7f010062,
        0x7f010063, 0x7f010064, 0x7f010065, 0x7f010066, 0x7f010067,
        0x7f010068, 0x7f010069, 0x7f01006a, 0x7f01006b, 0x7f01006c,
        0x7f01006d, 0x7f01006e, 0x7f01006f, 0x7f010070, 0x7f010071,
        0x7f010072, 0x7f010073, 0x7f010074, 0x7f010075, 0x7f010076,
        0x7f010077, 0x7f010078, 0x7f010079, 0x7f01007a, 0x7f01007b,
        0x7f01007c, 0x7f01007d, 0x7f01007e, 0x7f01007f, 0x7f010080,
        0x7f010081, 0x7f010082, 0x7f010083, 0x7f010084, 0x7f010085,
        0x7f010086, 0x7f010087
    };
    public static int SherlockTheme_actionBarTabStyle = 0;
    public static int SherlockTheme_actionBarTabBarStyle = 1;
    public static int SherlockTheme_actionBarTabTextStyle = 2;
    public static int SherlockTheme_actionOverflowButtonStyle = 3;
    public static int SherlockTheme_actionBarStyle = 4;
    public static int SherlockTheme_actionBarSplitStyle = 5;
    public static int SherlockTheme_actionBarWidgetTheme = 6;
    public static int SherlockTheme_actionBarSize = 7;
    public static int SherlockTheme_actionBarDivider = 8;
    public static int SherlockTheme_actionBarItemBackground = 9;
    public static int SherlockTheme_actionMenuTextAppearance = 10;
    public static int SherlockTheme_actionMenuTextColor = 11;
    public static int SherlockTheme_actionModeStyle = 12;
    public static int SherlockTheme_actionModeCloseButtonStyle = 13;
    public static int SherlockTheme_actionModeBackground = 14;
    public static int SherlockTheme_actionModeSplitBackground = 15;
    public static int SherlockTheme_actionModeCloseDrawable = 16;
    public static int SherlockTheme_actionModeShareDrawable = 17;
    public static int SherlockTheme_actionModePopupWindowStyle = 18;
    public static int SherlockTheme_buttonStyleSmall = 19;
    public static int SherlockTheme_selectableItemBackground = 20;
    public static int SherlockTheme_windowContentOverlay = 21;
    public static int SherlockTheme_textAppearanceLargePopupMenu = 22;
    public static int SherlockTheme_textAppearanceSmallPopupMenu = 23;
    public static int SherlockTheme_textAppearanceSmall = 24;
    public static int SherlockTheme_textColorPrimary = 25;
    public static int SherlockTheme_textColorPrimaryDisableOnly = 26;
    public static int SherlockTheme_textColorPrimaryInverse = 27;
    public static int SherlockTheme_spinnerItemStyle = 28;
    public static int SherlockTheme_spinnerDropDownItemStyle = 29;
    public static int SherlockTheme_searchAutoCompleteTextView = 30;
    public static int SherlockTheme_searchDropdownBackground = 31;
    public static int SherlockTheme_searchViewCloseIcon = 32;
    public static int SherlockTheme_searchViewGoIcon = 33;
    public static int SherlockTheme_searchViewSearchIcon = 34;
    public static int SherlockTheme_searchViewVoiceIcon = 35;
    public static int SherlockTheme_searchViewEditQuery = 36;
    public static int SherlockTheme_searchViewEditQueryBackground = 37;
    public static int SherlockTheme_searchViewTextField = 38;
    public static int SherlockTheme_searchViewTextFieldRight = 39;
    public static int SherlockTheme_textColorSearchUrl = 40;
    public static int SherlockTheme_searchResultListItemHeight = 41;
    public static int SherlockTheme_textAppearanceSearchResultTitle = 42;
    public static int SherlockTheme_textAppearanceSearchResultSubtitle = 43;
    public static int SherlockTheme_listPreferredItemHeightSmall = 44;
    public static int SherlockTheme_listPreferredItemPaddingLeft = 45;
    public static int SherlockTheme_listPreferredItemPaddingRight = 46;
    public static int SherlockTheme_textAppearanceListItemSmall = 47;
    public static int SherlockTheme_windowMinWidthMajor = 48;
    public static int SherlockTheme_windowMinWidthMinor = 49;
    public static int SherlockTheme_dividerVertical = 50;
    public static int SherlockTheme_actionDropDownStyle = 51;
    public static int SherlockTheme_actionButtonStyle = 52;
    public static int SherlockTheme_homeAsUpIndicator = 53;
    public static int SherlockTheme_dropDownListViewStyle = 54;
    public static int SherlockTheme_popupMenuStyle = 55;
    public static int SherlockTheme_dropdownListPreferredItemHeight = 56;
    public static int SherlockTheme_actionSpinnerItemStyle = 57;
    public static int SherlockTheme_windowNoTitle = 58;
    public static int SherlockTheme_windowActionBar = 59;
    public static int SherlockTheme_windowActionBarOverlay = 60;
    public static int SherlockTheme_windowActionModeOverlay = 61;
    public static int SherlockTheme_windowSplitActionBar = 62;
    public static int SherlockTheme_listPopupWindowStyle = 63;
    public static int SherlockTheme_activityChooserViewStyle = 64;
    public static int SherlockTheme_activatedBackgroundIndicator = 65;
    public static int SherlockTheme_dropDownHintAppearance = 66;

    public static final int[] SherlockView = {
        0x010100da
    };
    public static int SherlockView_android_focusable = 0;

    public static final int[] mySwitchTextAppearanceAttrib = {
        0x7f0100cc, 0x7f0100cd, 0x7f0100ce, 0x7f0100d0, 0x7f0100d1,
        0x7f0100d2, 0x7f0100d3, 0x7f0100d5
    };
    public static int mySwitchTextAppearanceAttrib_textColor = 0;
    public static int mySwitchTextAppearanceAttrib_textSize = 1;
    public static int mySwitchTextAppearanceAttrib_textStyle = 2;
    public static int mySwitchTextAppearanceAttrib_textColorHighlight = 3;
    public static int mySwitchTextAppearanceAttrib_textColorHint = 4;
    public static int mySwitchTextAppearanceAttrib_textColorLink = 5;
    public static int mySwitchTextAppearanceAttrib_textAllCaps = 6;
    public static int mySwitchTextAppearanceAttrib_mySwitchTypeface = 7;
  }

  public static final class dimen {
    public static int abs__config_prefDialogWidth = 0x7f0b0011;
    public static int abs__action_bar_default_height = 0x7f0b0012;
    public static int abs__action_bar_icon_vertical_padding = 0x7f0b0013;
    public static int abs__action_bar_title_text_size = 0x7f0b0014;
    public static int abs__action_bar_subtitle_text_size = 0x7f0b0015;
    public static int abs__action_bar_subtitle_top_margin = 0x7f0b0016;
    public static int abs__action_bar_subtitle_bottom_margin = 0x7f0b0017;
    public static int abs__action_button_min_width = 0x7f0b0018;
    public static int abs__dropdownitem_text_padding_left = 0x7f0b0019;
    public static int abs__dropdownitem_text_padding_right = 0x7f0b001a;
    public static int abs__dropdownitem_icon_width = 0x7f0b001b;
    public static int abs__search_view_text_min_width = 0x7f0b001c;
    public static int abs__search_view_preferred_width = 0x7f0b001d;
    public static int abs__dialog_min_width_major = 0x7f0b001e;
    public static int abs__dialog_min_width_minor = 0x7f0b001f;
    public static int multipane_sixteenth_padding = 0x7f0b0025;
    public static int multipane_top_padding = 0x7f0b0026;
    public static int multipane_eighth_padding = 0x7f0b0027;
    public static int multipane_quarter_padding = 0x7f0b0028;
    public static int multipane_half_padding = 0x7f0b0029;
    public static int multipane_three_quarter_padding = 0x7f0b002a;
    public static int multipane_padding = 0x7f0b002b;
    public static int multipane_one_quarter_padding = 0x7f0b002c;
    public static int multipane_one_half_padding = 0x7f0b002d;
    public static int singlepane_margin = 0x7f0b002e;
    public static int feedCard_height = 0x7f0b002f;
  }

  public static final class drawable {
    public static int abs__ab_bottom_solid_dark_holo = 0x7f020000;
    public static int abs__ab_bottom_solid_inverse_holo = 0x7f020001;
    public static int abs__ab_bottom_solid_light_holo = 0x7f020002;
    public static int abs__ab_bottom_transparent_dark_holo = 0x7f020003;
    public static int abs__ab_bottom_transparent_light_holo = 0x7f020004;
    public static int abs__ab_share_pack_holo_dark = 0x7f020005;
    public static int abs__ab_share_pack_holo_light = 0x7f020006;
    public static int abs__ab_solid_dark_holo = 0x7f020007;
    public static int abs__ab_solid_light_holo = 0x7f020008;
    public static int abs__ab_solid_shadow_holo = 0x7f020009;
    public static int abs__ab_stacked_solid_dark_holo = 0x7f02000a;
    public static int abs__ab_stacked_solid_light_holo = 0x7f02000b;
    public static int abs__ab_stacked_transparent_dark_holo = 0x7f02000c;
    public static int abs__ab_stacked_transparent_light_holo = 0x7f02000d;
    public static int abs__ab_transparent_dark_holo = 0x7f02000e;
    public static int abs__ab_transparent_light_holo = 0x7f02000f;
    public static int abs__activated_background_holo_dark = 0x7f020010;
    public static int abs__activated_background_holo_light = 0x7f020011;
    public static int abs__btn_cab_done_default_holo_dark = 0x7f020012;
    public static int abs__btn_cab_done_default_holo_light = 0x7f020013;
    public static int abs__btn_cab_done_focused_holo_dark = 0x7f020014;
    public static int abs__btn_cab_done_focused_holo_light = 0x7f020015;
    public static int abs__btn_cab_done_holo_dark = 0x7f020016;
    public static int abs__btn_cab_done_holo_light = 0x7f020017;
    public static int abs__btn_cab_done_pressed_holo_dark = 0x7f020018;
    public static int abs__btn_cab_done_pressed_holo_light = 0x7f020019;
    public static int abs__cab_background_bottom_holo_dark = 0x7f02001a;
    public static int abs__cab_background_bottom_holo_light = 0x7f02001b;
    public static int abs__cab_background_top_holo_dark = 0x7f02001c;
    public static int abs__cab_background_top_holo_light = 0x7f02001d;
    public static int abs__ic_ab_back_holo_dark = 0x7f02001e;
    public static int abs__ic_ab_back_holo_light = 0x7f02001f;
    public static int abs__ic_cab_done_holo_dark = 0x7f020020;
    public static int abs__ic_cab_done_holo_light = 0x7f020021;
    public static int abs__ic_clear = 0x7f020022;
    public static int abs__ic_clear_disabled = 0x7f020023;
    public static int abs__ic_clear_holo_light = 0x7f020024;
    public static int abs__ic_clear_normal = 0x7f020025;
    public static int abs__ic_clear_search_api_disabled_holo_light = 0x7f020026;
    public static int abs__ic_clear_search_api_holo_light = 0x7f020027;
    public static int abs__ic_commit_search_api_holo_dark = 0x7f020028;
    public static int abs__ic_commit_search_api_holo_light = 0x7f020029;
    public static int abs__ic_go = 0x7f02002a;
    public static int abs__ic_go_search_api_holo_light = 0x7f02002b;
    public static int abs__ic_menu_moreoverflow_holo_dark = 0x7f02002c;
    public static int abs__ic_menu_moreoverflow_holo_light = 0x7f02002d;
    public static int abs__ic_menu_moreoverflow_normal_holo_dark = 0x7f02002e;
    public static int abs__ic_menu_moreoverflow_normal_holo_light = 0x7f02002f;
    public static int abs__ic_menu_share_holo_dark = 0x7f020030;
    public static int abs__ic_menu_share_holo_light = 0x7f020031;
    public static int abs__ic_search = 0x7f020032;
    public static int abs__ic_search_api_holo_light = 0x7f020033;
    public static int abs__ic_voice_search = 0x7f020034;
    public static int abs__ic_voice_search_api_holo_light = 0x7f020035;
    public static int abs__item_background_holo_dark = 0x7f020036;
    public static int abs__item_background_holo_light = 0x7f020037;
    public static int abs__list_activated_holo = 0x7f020038;
    public static int abs__list_divider_holo_dark = 0x7f020039;
    public static int abs__list_divider_holo_light = 0x7f02003a;
    public static int abs__list_focused_holo = 0x7f02003b;
    public static int abs__list_longpressed_holo = 0x7f02003c;
    public static int abs__list_pressed_holo_dark = 0x7f02003d;
    public static int abs__list_pressed_holo_light = 0x7f02003e;
    public static int abs__list_selector_background_transition_holo_dark = 0x7f02003f;
    public static int abs__list_selector_background_transition_holo_light = 0x7f020040;
    public static int abs__list_selector_disabled_holo_dark = 0x7f020041;
    public static int abs__list_selector_disabled_holo_light = 0x7f020042;
    public static int abs__list_selector_holo_dark = 0x7f020043;
    public static int abs__list_selector_holo_light = 0x7f020044;
    public static int abs__menu_dropdown_panel_holo_dark = 0x7f020045;
    public static int abs__menu_dropdown_panel_holo_light = 0x7f020046;
    public static int abs__progress_bg_holo_dark = 0x7f020047;
    public static int abs__progress_bg_holo_light = 0x7f020048;
    public static int abs__progress_horizontal_holo_dark = 0x7f020049;
    public static int abs__progress_horizontal_holo_light = 0x7f02004a;
    public static int abs__progress_medium_holo = 0x7f02004b;
    public static int abs__progress_primary_holo_dark = 0x7f02004c;
    public static int abs__progress_primary_holo_light = 0x7f02004d;
    public static int abs__progress_secondary_holo_dark = 0x7f02004e;
    public static int abs__progress_secondary_holo_light = 0x7f02004f;
    public static int abs__search_dropdown_dark = 0x7f020050;
    public static int abs__search_dropdown_light = 0x7f020051;
    public static int abs__spinner_48_inner_holo = 0x7f020052;
    public static int abs__spinner_48_outer_holo = 0x7f020053;
    public static int abs__spinner_ab_default_holo_dark = 0x7f020054;
    public static int abs__spinner_ab_default_holo_light = 0x7f020055;
    public static int abs__spinner_ab_disabled_holo_dark = 0x7f020056;
    public static int abs__spinner_ab_disabled_holo_light = 0x7f020057;
    public static int abs__spinner_ab_focused_holo_dark = 0x7f020058;
    public static int abs__spinner_ab_focused_holo_light = 0x7f020059;
    public static int abs__spinner_ab_holo_dark = 0x7f02005a;
    public static int abs__spinner_ab_holo_light = 0x7f02005b;
    public static int abs__spinner_ab_pressed_holo_dark = 0x7f02005c;
    public static int abs__spinner_ab_pressed_holo_light = 0x7f02005d;
    public static int abs__tab_indicator_ab_holo = 0x7f02005e;
    public static int abs__tab_selected_focused_holo = 0x7f02005f;
    public static int abs__tab_selected_holo = 0x7f020060;
    public static int abs__tab_selected_pressed_holo = 0x7f020061;
    public static int abs__tab_unselected_pressed_holo = 0x7f020062;
    public static int abs__textfield_search_default_holo_dark = 0x7f020063;
    public static int abs__textfield_search_default_holo_light = 0x7f020064;
    public static int abs__textfield_search_right_default_holo_dark = 0x7f020065;
    public static int abs__textfield_search_right_default_holo_light = 0x7f020066;
    public static int abs__textfield_search_right_selected_holo_dark = 0x7f020067;
    public static int abs__textfield_search_right_selected_holo_light = 0x7f020068;
    public static int abs__textfield_search_selected_holo_dark = 0x7f020069;
    public static int abs__textfield_search_selected_holo_light = 0x7f02006a;
    public static int abs__textfield_searchview_holo_dark = 0x7f02006b;
    public static int abs__textfield_searchview_holo_light = 0x7f02006c;
    public static int abs__textfield_searchview_right_holo_dark = 0x7f02006d;
    public static int abs__textfield_searchview_right_holo_light = 0x7f02006e;
    public static int abs__toast_frame = 0x7f02006f;
    public static int arrow = 0x7f02007a;
    public static int background_fenced = 0x7f020081;
    public static int border_profile = 0x7f020087;
    public static int btn_rec = 0x7f0200a1;
    public static int btn_rec_selected = 0x7f0200a2;
    public static int btn_rec_unselected = 0x7f0200a3;
    public static int btn_trash = 0x7f0200a8;
    public static int btn_trash_muted = 0x7f0200aa;
    public static int btn_trash_selected = 0x7f0200ab;
    public static int bubbly_menu_ico = 0x7f0200b6;
    public static int button = 0x7f0200bc;
    public static int circle_border = 0x7f0200da;
    public static int circle_border_focused = 0x7f0200db;
    public static int circle_border_pressed = 0x7f0200dc;
    public static int circle_mask = 0x7f0200dd;
    public static int common_signin_btn_icon_dark = 0x7f0200f7;
    public static int common_signin_btn_icon_disabled_dark = 0x7f0200f8;
    public static int common_signin_btn_icon_disabled_focus_dark = 0x7f0200f9;
    public static int common_signin_btn_icon_disabled_focus_light = 0x7f0200fa;
    public static int common_signin_btn_icon_disabled_light = 0x7f0200fb;
    public static int common_signin_btn_icon_focus_dark = 0x7f0200fc;
    public static int common_signin_btn_icon_focus_light = 0x7f0200fd;
    public static int common_signin_btn_icon_light = 0x7f0200fe;
    public static int common_signin_btn_icon_normal_dark = 0x7f0200ff;
    public static int common_signin_btn_icon_normal_light = 0x7f020100;
    public static int common_signin_btn_icon_pressed_dark = 0x7f020101;
    public static int common_signin_btn_icon_pressed_light = 0x7f020102;
    public static int common_signin_btn_text_dark = 0x7f020103;
    public static int common_signin_btn_text_disabled_dark = 0x7f020104;
    public static int common_signin_btn_text_disabled_focus_dark = 0x7f020105;
    public static int common_signin_btn_text_disabled_focus_light = 0x7f020106;
    public static int common_signin_btn_text_disabled_light = 0x7f020107;
    public static int common_signin_btn_text_focus_dark = 0x7f020108;
    public static int common_signin_btn_text_focus_light = 0x7f020109;
    public static int common_signin_btn_text_light = 0x7f02010a;
    public static int common_signin_btn_text_normal_dark = 0x7f02010b;
    public static int common_signin_btn_text_normal_light = 0x7f02010c;
    public static int common_signin_btn_text_pressed_dark = 0x7f02010d;
    public static int common_signin_btn_text_pressed_light = 0x7f02010e;
    public static int directory_icon = 0x7f020119;
    public static int directory_up = 0x7f02011a;
    public static int error_exclaim = 0x7f020134;
    public static int file_icon = 0x7f020147;
    public static int filter_icon_bassboost = 0x7f020148;
    public static int filter_icon_bombay = 0x7f020149;
    public static int filter_icon_boostit = 0x7f02014a;
    public static int filter_icon_cafe = 0x7f02014b;
    public static int filter_icon_clubbing = 0x7f02014c;
    public static int filter_icon_comedy = 0x7f02014d;
    public static int filter_icon_echocave = 0x7f02014e;
    public static int filter_icon_fairytale = 0x7f02014f;
    public static int filter_icon_finetune = 0x7f020150;
    public static int filter_icon_grabamic = 0x7f020151;
    public static int filter_icon_helium = 0x7f020152;
    public static int filter_icon_highpitch = 0x7f020153;
    public static int filter_icon_hiphop = 0x7f020154;
    public static int filter_icon_loudspeaker = 0x7f020155;
    public static int filter_icon_lowpitch = 0x7f020156;
    public static int filter_icon_noisereducer = 0x7f020157;
    public static int filter_icon_none = 0x7f020158;
    public static int filter_icon_onstage = 0x7f020159;
    public static int filter_icon_original = 0x7f02015a;
    public static int filter_icon_radiotime = 0x7f02015b;
    public static int filter_icon_romantic = 0x7f02015c;
    public static int filter_icon_scifi = 0x7f02015d;
    public static int filter_icon_soapopera = 0x7f02015e;
    public static int filter_icon_startrek = 0x7f02015f;
    public static int filter_icon_storyteller = 0x7f020160;
    public static int filter_icon_synth = 0x7f020161;
    public static int filter_icon_villain = 0x7f020162;
    public static int filter_icon_warmglow = 0x7f020163;
    public static int filter_icon_witch = 0x7f020164;
    public static int glow_circle_orange = 0x7f020269;
    public static int glow_circle_orange_small = 0x7f02026a;
    public static int group = 0x7f020270;
    public static int ic_launcher = 0x7f020284;
    public static int ic_plusone_medium_off_client = 0x7f020285;
    public static int ic_plusone_small_off_client = 0x7f020286;
    public static int ic_plusone_standard_off_client = 0x7f020287;
    public static int ic_plusone_tall_off_client = 0x7f020288;
    public static int pop_filter_icon_bombay = 0x7f0202f1;
    public static int pop_filter_icon_cafe = 0x7f0202f2;
    public static int pop_filter_icon_clubbing = 0x7f0202f3;
    public static int pop_filter_icon_comedy = 0x7f0202f4;
    public static int pop_filter_icon_fairytale = 0x7f0202f5;
    public static int pop_filter_icon_hiphop = 0x7f0202f6;
    public static int pop_filter_icon_romantic = 0x7f0202f7;
    public static int pop_filter_icon_soapopera = 0x7f0202f8;
    public static int pop_filter_icon_startrek = 0x7f0202f9;
    public static int pop_filter_icon_storyteller = 0x7f0202fa;
    public static int switch_track = 0x7f02037b;
    public static int transparentColor = 0x7f0203bc;
  }
  public static final class color {
    public static int common_signin_btn_dark_text_default = 0x7f090000;
    public static int common_signin_btn_dark_text_pressed = 0x7f090001;
    public static int common_signin_btn_dark_text_disabled = 0x7f090002;
    public static int common_signin_btn_dark_text_focused = 0x7f090003;
    public static int common_signin_btn_light_text_default = 0x7f090004;
    public static int common_signin_btn_light_text_pressed = 0x7f090005;
    public static int common_signin_btn_light_text_disabled = 0x7f090006;
    public static int common_signin_btn_light_text_focused = 0x7f090007;
    public static int common_signin_btn_default_background = 0x7f090008;
    public static int common_action_bar_splitter = 0x7f090009;
    public static int abs__background_holo_dark = 0x7f09001b;
    public static int abs__background_holo_light = 0x7f09001c;
    public static int abs__bright_foreground_holo_dark = 0x7f09001d;
    public static int abs__bright_foreground_holo_light = 0x7f09001e;
    public static int abs__bright_foreground_disabled_holo_dark = 0x7f09001f;
    public static int abs__bright_foreground_disabled_holo_light = 0x7f090020;
    public static int app_background = 0x7f090021;
    public static int title_orange = 0x7f090022;
    public static int orange_shadow = 0x7f090023;
    public static int orange_record = 0x7f090024;
    public static int orange = 0x7f090025;
    public static int orange_tablet = 0x7f090026;
    public static int orange_discover = 0x7f090027;
    public static int button_blue = 0x7f090028;
    public static int button_blue_pressed = 0x7f090029;
    public static int light_hint = 0x7f09002a;
    public static int translucent90 = 0x7f09002b;
    public static int translucent70 = 0x7f09002c;
    public static int black30 = 0x7f09002d;
    public static int black50 = 0x7f09002e;
    public static int white30 = 0x7f09002f;
    public static int gray99 = 0x7f090030;
    public static int email_gray = 0x7f090031;
    public static int gray = 0x7f090032;
    public static int caption_gray = 0x7f090033;
    public static int greyCC = 0x7f090034;
    public static int greyCD = 0x7f090035;
    public static int greyEC = 0x7f090036;
    public static int related_gray = 0x7f090037;
    public static int dark_gray = 0x7f090038;
    public static int premium_celeb_gray = 0x7f090039;
    public static int sticker_shop_title = 0x7f09003a;
    public static int sticker_shop_description = 0x7f09003b;
    public static int recorder_progress_color = 0x7f09003c;
    public static int upload_progress_color = 0x7f09003d;
    public static int abs__primary_text_disable_only_holo_dark = 0x7f090070;
    public static int abs__primary_text_disable_only_holo_light = 0x7f090071;
    public static int abs__primary_text_holo_dark = 0x7f090072;
    public static int abs__primary_text_holo_light = 0x7f090073;
    public static int common_signin_btn_text_dark = 0x7f090074;
    public static int common_signin_btn_text_light = 0x7f090075;
  }

  public static final class bool {
    public static int abs__action_bar_embed_tabs = 0x7f0c0005;
    public static int abs__split_action_bar_is_narrow = 0x7f0c0006;
    public static int abs__action_bar_expanded_action_views_exclusive = 0x7f0c0007;
    public static int abs__config_showMenuShortcutsWhenKeyboardPresent = 0x7f0c0008;
    public static int abs__config_actionMenuItemAllCaps = 0x7f0c0009;
    public static int abs__config_allowActionMenuItemTextWithIcon = 0x7f0c000a;
  }

  public static final class string {
    public static int app_name = 0x7f070000;
    public static int common_google_play_services_install_title = 0x7f070001;
    public static int common_google_play_services_install_text_phone = 0x7f070002;
    public static int common_google_play_services_install_text_tablet = 0x7f070003;
    public static int common_google_play_services_install_button = 0x7f070004;
    public static int common_google_play_services_enable_title = 0x7f070005;
    public static int common_google_play_services_enable_text = 0x7f070006;
    public static int common_google_play_services_enable_button = 0x7f070007;
    public static int common_google_play_services_update_title = 0x7f070008;
    public static int common_google_play_services_update_text = 0x7f070009;
    public static int common_google_play_services_network_error_title = 0x7f07000a;
    public static int common_google_play_services_network_error_text = 0x7f07000b;
    public static int common_google_play_services_invalid_account_title = 0x7f07000c;
    public static int common_google_play_services_invalid_account_text = 0x7f07000d;
    public static int common_google_play_services_unknown_issue = 0x7f07000e;
    public static int common_google_play_services_unsupported_title = 0x7f07000f;
    public static int common_google_play_services_unsupported_text = 0x7f070010;
    public static int common_google_play_services_unsupported_date_text = 0x7f070011;
    public static int common_google_play_services_update_button = 0x7f070012;
    public static int common_signin_button_text = 0x7f070013;
    public static int common_signin_button_text_long = 0x7f070014;
    public static int auth_client_using_bad_version_title = 0x7f070015;
    public static int auth_client_needs_enabling_title = 0x7f070016;
    public static int auth_client_needs_installation_title = 0x7f070017;
    public static int auth_client_needs_update_title = 0x7f070018;
    public static int auth_client_play_services_err_notification_msg = 0x7f070019;
    public static int auth_client_requested_by_msg = 0x7f07001a;
    public static int abs__action_bar_home_description = 0x7f07001d;
    public static int abs__action_bar_up_description = 0x7f07001e;
    public static int abs__action_menu_overflow_description = 0x7f07001f;
    public static int abs__action_mode_done = 0x7f070020;
    public static int abs__activity_chooser_view_see_all = 0x7f070021;
    public static int abs__activitychooserview_choose_application = 0x7f070022;
    public static int abs__shareactionprovider_share_with = 0x7f070023;
    public static int abs__shareactionprovider_share_with_application = 0x7f070024;
    public static int abs__searchview_description_search = 0x7f070025;
    public static int abs__searchview_description_query = 0x7f070026;
    public static int abs__searchview_description_clear = 0x7f070027;
    public static int abs__searchview_description_submit = 0x7f070028;
    public static int abs__searchview_description_voice = 0x7f070029;
    public static int empty = 0x7f070030;
    public static int days_until_prompt = 0x7f070031;
    public static int launches_until_prompt = 0x7f070032;
    public static int time_before_reminding = 0x7f070033;
    public static int test_mode = 0x7f070034;
    public static int ok = 0x7f070035;
    public static int cancel = 0x7f070036;
    public static int ignore = 0x7f070037;
    public static int fix = 0x7f070038;
    public static int enable = 0x7f070039;
    public static int loading = 0x7f07003a;
    public static int Optimizing = 0x7f07003b;
    public static int wait = 0x7f07003c;
    public static int clipboard = 0x7f07003d;
    public static int login_to_get_started = 0x7f07003e;
    public static int empty_string_error1 = 0x7f07003f;
    public static int take_from_camera = 0x7f070040;
    public static int select_from_gallery = 0x7f070041;
    public static int select_image = 0x7f070042;
    public static int view_image = 0x7f070043;
    public static int complete_action_using = 0x7f070044;
    public static int remove_image = 0x7f070045;
    public static int unsupported_image_type = 0x7f070046;
    public static int image_selection_failed = 0x7f070047;
    public static int no_camera = 0x7f070048;
    public static int rate_title = 0x7f070049;
    public static int rate_message = 0x7f07004a;
    public static int rate = 0x7f07004b;
    public static int rate_later = 0x7f07004c;
    public static int rate_cancel = 0x7f07004d;
    public static int location_not_yet_ready = 0x7f07004e;
    public static int location_warning_title = 0x7f07004f;
    public static int location_google_play_services_install = 0x7f070050;
    public static int location_please_enable_location = 0x7f070051;
    public static int location_warning = 0x7f070052;
    public static int filter_load_warning = 0x7f070053;
    public static int filter_name_original = 0x7f070054;
    public static int filter_name_helium = 0x7f070055;
    public static int filter_name_witch = 0x7f070056;
    public static int filter_name_noise_reducer = 0x7f070057;
    public static int filter_name_high_pitch = 0x7f070058;
    public static int filter_name_echo_cave = 0x7f070059;
    public static int filter_name_villain = 0x7f07005a;
    public static int filter_name_low_pitch = 0x7f07005b;
    public static int filter_name_bass_boost = 0x7f07005c;
    public static int filter_name_on_stage = 0x7f07005d;
    public static int filter_name_grab_a_mic = 0x7f07005e;
    public static int filter_name_sci_fi = 0x7f07005f;
    public static int filter_name_warm_voice = 0x7f070060;
    public static int filter_name_radio_time = 0x7f070061;
    public static int filter_name_loudspeaker = 0x7f070062;
    public static int background_name_fairy_tale = 0x7f070063;
    public static int background_name_space = 0x7f070064;
    public static int background_name_soap_opera = 0x7f070065;
    public static int background_name_storyteller = 0x7f070066;
    public static int background_name_none = 0x7f070067;
    public static int background_name_coffee_shop = 0x7f070068;
    public static int background_name_bombay = 0x7f070069;
    public static int background_name_hip_hop = 0x7f07006a;
    public static int background_name_clubbing = 0x7f07006b;
    public static int background_name_romantic = 0x7f07006c;
    public static int background_name_comedy = 0x7f07006d;
    public static int network_error = 0x7f07006e;
    public static int audio_expired = 0x7f07006f;
    public static int replay_error = 0x7f070070;
  }

  public static final class style {
    public static int AppBaseTheme = 0x7f080000;
    public static int AppTheme = 0x7f080001;
    public static int Widget = 0x7f080006;
    public static int Sherlock___Widget_ActionBar = 0x7f08000a;
    public static int Widget_Sherlock_ActionBar = 0x7f08000b;
    public static int Widget_Sherlock_ActionBar_Solid = 0x7f08000c;
    public static int Widget_Sherlock_Light_ActionBar = 0x7f08000d;
    public static int Widget_Sherlock_Light_ActionBar_Solid = 0x7f08000e;
    public static int Widget_Sherlock_Light_ActionBar_Solid_Inverse = 0x7f08000f;
    public static int Widget_Sherlock_ActionBar_TabView = 0x7f080010;
    public static int Widget_Sherlock_Light_ActionBar_TabView = 0x7f080011;
    public static int Widget_Sherlock_Light_ActionBar_TabView_Inverse = 0x7f080012;
    public static int Widget_Sherlock_ActionBar_TabBar = 0x7f080013;
    public static int Widget_Sherlock_Light_ActionBar_TabBar = 0x7f080014;
    public static int Widget_Sherlock_Light_ActionBar_TabBar_Inverse = 0x7f080015;
    public static int Widget_Sherlock_ActionBar_TabText = 0x7f080016;
    public static int Widget_Sherlock_Light_ActionBar_TabText = 0x7f080017;
    public static int Widget_Sherlock_Light_ActionBar_TabText_Inverse = 0x7f080018;
    public static int Widget_Sherlock_ActionButton = 0x7f080019;
    public static int Widget_Sherlock_Light_ActionButton = 0x7f08001a;
    public static int Widget_Sherlock_ActionButton_CloseMode = 0x7f08001b;
    public static int Widget_Sherlock_Light_ActionButton_CloseMode = 0x7f08001c;
    public static int Widget_Sherlock_ActionButton_Overflow = 0x7f08001d;
    public static int Widget_Sherlock_Light_ActionButton_Overflow = 0x7f08001e;
    public static int Sherlock___Widget_ActionMode = 0x7f08001f;
    public static int Widget_Sherlock_ActionMode = 0x7f080020;
    public static int Widget_Sherlock_Light_ActionMode = 0x7f080021;
    public static int Widget_Sherlock_Light_ActionMode_Inverse = 0x7f080022;
    public static int Widget_Sherlock_ListPopupWindow = 0x7f080023;
    public static int Widget_Sherlock_Light_ListPopupWindow = 0x7f080024;
    public static int Widget_Sherlock_PopupMenu = 0x7f080025;
    public static int Widget_Sherlock_Light_PopupMenu = 0x7f080026;
    public static int Sherlock___Widget_ActivityChooserView = 0x7f080027;
    public static int Widget_Sherlock_ActivityChooserView = 0x7f080028;
    public static int Widget_Sherlock_Light_ActivityChooserView = 0x7f080029;
    public static int Widget_Sherlock_Button_Small = 0x7f08002a;
    public static int Widget_Sherlock_Light_Button_Small = 0x7f08002b;
    public static int Sherlock___Widget_Holo_Spinner = 0x7f08002c;
    public static int Widget_Sherlock_Spinner_DropDown_ActionBar = 0x7f08002d;
    public static int Widget_Sherlock_Light_Spinner_DropDown_ActionBar = 0x7f08002e;
    public static int Sherlock___Widget_Holo_ListView = 0x7f08002f;
    public static int Widget_Sherlock_ListView_DropDown = 0x7f080030;
    public static int Widget_Sherlock_Light_ListView_DropDown = 0x7f080031;
    public static int Sherlock___Widget_Holo_DropDownItem = 0x7f080032;
    public static int Widget_Sherlock_DropDownItem_Spinner = 0x7f080033;
    public static int Widget_Sherlock_Light_DropDownItem_Spinner = 0x7f080034;
    public static int Widget_Sherlock_PopupWindow_ActionMode = 0x7f080035;
    public static int Widget_Sherlock_Light_PopupWindow_ActionMode = 0x7f080036;
    public static int Widget_Sherlock_ProgressBar = 0x7f080037;
    public static int Widget_Sherlock_Light_ProgressBar = 0x7f080038;
    public static int Widget_Sherlock_ProgressBar_Horizontal = 0x7f080039;
    public static int Widget_Sherlock_Light_ProgressBar_Horizontal = 0x7f08003a;
    public static int Widget_Sherlock_TextView_SpinnerItem = 0x7f08003b;
    public static int Sherlock___Widget_SearchAutoCompleteTextView = 0x7f08003c;
    public static int Widget_Sherlock_SearchAutoCompleteTextView = 0x7f08003d;
    public static int Widget_Sherlock_Light_SearchAutoCompleteTextView = 0x7f08003e;
    public static int TextAppearance_Sherlock_Widget_ActionBar_Menu = 0x7f08003f;
    public static int TextAppearance_Sherlock_Widget_ActionBar_Title = 0x7f080040;
    public static int TextAppearance_Sherlock_Widget_ActionBar_Title_Inverse = 0x7f080041;
    public static int TextAppearance_Sherlock_Widget_ActionBar_Subtitle = 0x7f080042;
    public static int TextAppearance_Sherlock_Widget_ActionBar_Subtitle_Inverse = 0x7f080043;
    public static int TextAppearance_Sherlock_Widget_ActionMode_Title = 0x7f080044;
    public static int TextAppearance_Sherlock_Widget_ActionMode_Title_Inverse = 0x7f080045;
    public static int TextAppearance_Sherlock_Widget_ActionMode_Subtitle = 0x7f080046;
    public static int TextAppearance_Sherlock_Widget_ActionMode_Subtitle_Inverse = 0x7f080047;
    public static int TextAppearance_Sherlock_Widget_PopupMenu = 0x7f080048;
    public static int TextAppearance_Sherlock_Widget_PopupMenu_Large = 0x7f080049;
    public static int TextAppearance_Sherlock_Light_Widget_PopupMenu_Large = 0x7f08004a;
    public static int TextAppearance_Sherlock_Widget_PopupMenu_Small = 0x7f08004b;
    public static int TextAppearance_Sherlock_Light_Widget_PopupMenu_Small = 0x7f08004c;
    public static int TextAppearance_Sherlock_Widget_TextView_SpinnerItem = 0x7f08004d;
    public static int TextAppearance_Sherlock_Widget_DropDownItem = 0x7f08004e;
    public static int Sherlock___TextAppearance_Small = 0x7f08004f;
    public static int TextAppearance_Sherlock_Small = 0x7f080050;
    public static int TextAppearance_Sherlock_Light_Small = 0x7f080051;
    public static int TextAppearance_Sherlock_Widget_DropDownHint = 0x7f080052;
    public static int TextAppearance_Sherlock = 0x7f080053;
    public static int TextAppearance_Sherlock_SearchResult = 0x7f080054;
    public static int TextAppearance_Sherlock_SearchResult_Title = 0x7f080055;
    public static int TextAppearance_Sherlock_SearchResult_Subtitle = 0x7f080056;
    public static int TextAppearance_Sherlock_Light_SearchResult = 0x7f080057;
    public static int TextAppearance_Sherlock_Light_SearchResult_Title = 0x7f080058;
    public static int TextAppearance_Sherlock_Light_SearchResult_Subtitle = 0x7f080059;
    public static int Sherlock___Theme = 0x7f08005a;
    public static int Sherlock___Theme_Light = 0x7f08005b;
    public static int Sherlock___Theme_DarkActionBar = 0x7f08005c;
    public static int Theme_Sherlock = 0x7f08005d;
    public static int Theme_Sherlock_Light = 0x7f08005e;
    public static int Theme_Sherlock_Light_DarkActionBar = 0x7f08005f;
    public static int Theme_Sherlock_NoActionBar = 0x7f080060;
    public static int Theme_Sherlock_Light_NoActionBar = 0x7f080061;
    public static int mySwitchStyle = 0x7f080062;
    public static int mySwitchTextAppearance = 0x7f080063;
    public static int mySliderStyle = 0x7f080064;
    public static int mySliderTextAppearance = 0x7f080065;
    public static int InviteEmptyScreenMessageStyle = 0x7f080066;
    public static int FooterLoadingTextStyle = 0x7f080067;
  }

  public static final class layout {
    public static int abs__action_bar_home = 0x7f030000;
    public static int abs__action_bar_tab = 0x7f030001;
    public static int abs__action_bar_tab_bar_view = 0x7f030002;
    public static int abs__action_bar_title_item = 0x7f030003;
    public static int abs__action_menu_item_layout = 0x7f030004;
    public static int abs__action_menu_layout = 0x7f030005;
    public static int abs__action_mode_bar = 0x7f030006;
    public static int abs__action_mode_close_item = 0x7f030007;
    public static int abs__activity_chooser_view = 0x7f030008;
    public static int abs__activity_chooser_view_list_item = 0x7f030009;
    public static int abs__list_menu_item_checkbox = 0x7f03000a;
    public static int abs__list_menu_item_icon = 0x7f03000b;
    public static int abs__list_menu_item_radio = 0x7f03000c;
    public static int abs__popup_menu_item_layout = 0x7f03000d;
    public static int abs__screen_action_bar = 0x7f03000e;
    public static int abs__screen_action_bar_overlay = 0x7f03000f;
    public static int abs__screen_simple = 0x7f030010;
    public static int abs__screen_simple_overlay_action_mode = 0x7f030011;
    public static int abs__search_dropdown_item_icons_2line = 0x7f030012;
    public static int abs__search_view = 0x7f030013;
    public static int abs__simple_dropdown_hint = 0x7f030014;
    public static int actionbar_spinner_layout = 0x7f030015;
    public static int actionbar_title_only = 0x7f030016;
    public static int appirater = 0x7f030029;
    public static int dialog_item_crop_option = 0x7f03003b;
    public static int file_explore_list_view = 0x7f03003f;
    public static int file_explore_tab_view = 0x7f030040;
    public static int file_view = 0x7f030041;
    public static int folder_image_grid = 0x7f030043;
    public static int gallery_view = 0x7f03005f;
    public static int inflater_show_image = 0x7f030063;
    public static int list_item_footer = 0x7f03006f;
    public static int sherlock_spinner_dropdown_item = 0x7f030099;
    public static int sherlock_spinner_item = 0x7f03009a;
  }

  public static final class integer {
    public static int google_play_services_version = 0x7f0a0000;
    public static int abs__max_action_buttons = 0x7f0a0006;
  }

  public static final class id {
    public static int abs__home = 0x7f0d0000;
    public static int abs__up = 0x7f0d0001;
    public static int abs__action_menu_divider = 0x7f0d0002;
    public static int abs__action_menu_presenter = 0x7f0d0003;
    public static int abs__progress_circular = 0x7f0d0004;
    public static int abs__progress_horizontal = 0x7f0d0005;
    public static int gridview = 0x7f0d0006;
    public static int fragment_container_tablet = 0x7f0d0009;
    public static int fragment_container = 0x7f0d000a;
    public static int listview = 0x7f0d000b;
    public static int progress_notification_layout = 0x7f0d000c;
    public static int notification_top_text = 0x7f0d000d;
    public static int center_progress_bar = 0x7f0d000e;
    public static int center_textbox = 0x7f0d000f;
    public static int notification_bottom_text = 0x7f0d0010;
    public static int hybrid = 0x7f0d0011;
    public static int none = 0x7f0d0012;
    public static int normal = 0x7f0d0013;
    public static int satellite = 0x7f0d0014;
    public static int terrain = 0x7f0d0015;
    public static int wrap_content = 0x7f0d001a;
    public static int listMode = 0x7f0d001b;
    public static int tabMode = 0x7f0d001c;
    public static int disableHome = 0x7f0d001d;
    public static int homeAsUp = 0x7f0d001e;
    public static int showCustom = 0x7f0d001f;
    public static int showHome = 0x7f0d0020;
    public static int showTitle = 0x7f0d0021;
    public static int useLogo = 0x7f0d0022;
    public static int horizontal = 0x7f0d002c;
    public static int vertical = 0x7f0d002d;
    public static int bold = 0x7f0d002e;
    public static int italic = 0x7f0d002f;
    public static int monospace = 0x7f0d0030;
    public static int sans = 0x7f0d0031;
    public static int serif = 0x7f0d0032;
    public static int abs__action_bar_title = 0x7f0d0054;
    public static int abs__action_bar_subtitle = 0x7f0d0055;
    public static int abs__imageButton = 0x7f0d0056;
    public static int abs__textButton = 0x7f0d0057;
    public static int abs__action_mode_close_button = 0x7f0d0058;
    public static int abs__activity_chooser_view_content = 0x7f0d0059;
    public static int abs__expand_activities_button = 0x7f0d005a;
    public static int abs__image = 0x7f0d005b;
    public static int abs__default_activity_button = 0x7f0d005c;
    public static int abs__list_item = 0x7f0d005d;
    public static int abs__icon = 0x7f0d005e;
    public static int abs__title = 0x7f0d005f;
    public static int abs__checkbox = 0x7f0d0060;
    public static int abs__radio = 0x7f0d0061;
    public static int abs__shortcut = 0x7f0d0062;
    public static int abs__action_bar_container = 0x7f0d0063;
    public static int abs__action_bar = 0x7f0d0064;
    public static int abs__action_context_bar = 0x7f0d0065;
    public static int abs__content = 0x7f0d0066;
    public static int abs__split_action_bar = 0x7f0d0067;
    public static int abs__action_mode_bar_stub = 0x7f0d0068;
    public static int abs__action_mode_bar = 0x7f0d0069;
    public static int edit_query = 0x7f0d006a;
    public static int abs__search_bar = 0x7f0d006b;
    public static int abs__search_badge = 0x7f0d006c;
    public static int abs__search_button = 0x7f0d006d;
    public static int abs__search_edit_frame = 0x7f0d006e;
    public static int abs__search_mag_icon = 0x7f0d006f;
    public static int abs__search_plate = 0x7f0d0070;
    public static int abs__search_src_text = 0x7f0d0071;
    public static int abs__search_close_btn = 0x7f0d0072;
    public static int abs__submit_area = 0x7f0d0073;
    public static int abs__search_go_btn = 0x7f0d0074;
    public static int abs__search_voice_btn = 0x7f0d0075;
    public static int spinner_topMenu = 0x7f0d0076;
    public static int imageView = 0x7f0d0077;
    public static int text_topMenu = 0x7f0d0078;
    public static int pager = 0x7f0d0097;
    public static int message = 0x7f0d00d4;
    public static int rate = 0x7f0d00d5;
    public static int rateLater = 0x7f0d00d6;
    public static int rateCancel = 0x7f0d00d7;
    public static int iv_icon = 0x7f0d00fe;
    public static int tv_name = 0x7f0d00ff;
    public static int FileExploreListView = 0x7f0d0102;
    public static int fd_Icon1 = 0x7f0d0103;
    public static int TextView01 = 0x7f0d0104;
    public static int TextView02 = 0x7f0d0105;
    public static int TextViewDate = 0x7f0d0106;
    public static int llShowButtons = 0x7f0d010e;
    public static int folder_gallery_return = 0x7f0d010f;
    public static int ImageGrid = 0x7f0d0157;
    public static int imgShowing = 0x7f0d015c;
    public static int imgSelector = 0x7f0d015d;
    public static int txtFolderName = 0x7f0d015e;
    public static int footer_refresh_progress = 0x7f0d018b;
    public static int footer_refresh_loading = 0x7f0d018c;
    public static int footer_sneak_peak_text = 0x7f0d018d;
    public static int footer_arrow = 0x7f0d018e;
  }
}
