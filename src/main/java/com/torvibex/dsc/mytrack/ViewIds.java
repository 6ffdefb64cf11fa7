/*
 * Maps 663 names to int ids for UI elements, as public static final constants in one final class
 * with no methods and no instance state. Names are listed in ascending case-sensitive
 * character-code order, so the upper-case-initial names come first and the lower-case ones follow.
 * Values rise by exactly one per entry, from 2131296256 to 2131296918, with no gaps. Every field
 * is a compile-time constant, so Java copies the literal into any class that reads it, and a
 * changed value reaches those callers only when they are recompiled. Because all the values are
 * distinct, callers can use any of them together as case labels in one switch.
 */
package com.torvibex.dsc.mytrack;

/**
 * Contains symbolic ids to UI elements are used at runtime.
 */

public final class ViewIds {

  /**
   * ALT holds the lowest value, 2131296256, and each later entry equals this base plus its
   * position counted from zero. CTRL, at position one, is 2131296257, and wrap_content, the 663rd
   * and last entry at position 662, is 2131296256 + 662 = 2131296918. Keeping both the name order
   * and the step of one means that placing a new name between two existing ones shifts the value
   * of every entry after it: a name placed right after ALT would move CTRL to 2131296258.
   */
  public static final int ALT = 2131296256;
  public static final int CTRL = 2131296257;
  /**
   * DelNotesRecyclerView sits among the all-capitals names because ordering is by character code,
   * where every upper-case letter ranks below every lower-case one. The thirteen names from ALT to
   * SYM, values 2131296256 through 2131296268, form the upper-case block ahead of accelerate.
   */
  public static final int DelNotesRecyclerView = 2131296258;
  public static final int FUNCTION = 2131296259;
  public static final int META = 2131296260;
  public static final int MP = 2131296261;
  public static final int NO_DEBUG = 2131296262;
  /**
   * NotesLabel and the later notesLabel differ only in the case of the first letter, but they are
   * separate constants, 2131296263 and 2131296746, which are 483 apart. Java names are
   * case-sensitive, so a reference to one never resolves to the other, and writing one where the
   * other was meant hands the caller a different id.
   */
  public static final int NotesLabel = 2131296263;
  public static final int SHIFT = 2131296264;
  public static final int SHOW_ALL = 2131296265;
  public static final int SHOW_PATH = 2131296266;
  public static final int SHOW_PROGRESS = 2131296267;
  public static final int SYM = 2131296268;
  /**
   * accelerate opens the lower-case run at 2131296269, which is ALT plus 13, right after the
   * thirteen upper-case entries. From here the run continues without a gap to the end of the
   * class.
   */
  public static final int accelerate = 2131296269;
  /**
   * The action_ names show how the underscore sorts. Its code, 95, is above every capital letter
   * and below every lower-case letter, so action_text (2131296287) comes before actions
   * (2131296288). A name that is a strict prefix of another comes first, as action_bar does ahead
   * of action_bar_activity_content.
   */
  public static final int action_bar = 2131296270;
  public static final int action_bar_activity_content = 2131296271;
  public static final int action_bar_container = 2131296272;
  public static final int action_bar_root = 2131296273;
  public static final int action_bar_spinner = 2131296274;
  public static final int action_bar_subtitle = 2131296275;
  public static final int action_bar_title = 2131296276;
  public static final int action_container = 2131296277;
  public static final int action_context_bar = 2131296278;
  public static final int action_divider = 2131296279;
  public static final int action_image = 2131296280;
  public static final int action_menu_divider = 2131296281;
  public static final int action_menu_presenter = 2131296282;
  public static final int action_mode_bar = 2131296283;
  public static final int action_mode_bar_stub = 2131296284;
  public static final int action_mode_close_button = 2131296285;
  public static final int action_search = 2131296286;
  public static final int action_text = 2131296287;
  public static final int actions = 2131296288;
  /**
   * The nine names beginning with activity_ run as consecutive values, from 2131296289 for
   * activity_chooser_view_content through 2131296297 for activity_stops.
   * activity_chooser_view_content leads because 'c' ranks below 'd', the first letter after the
   * prefix in activity_del_notes.
   */
  public static final int activity_chooser_view_content = 2131296289;
  public static final int activity_del_notes = 2131296290;
  public static final int activity_lock = 2131296291;
  public static final int activity_login = 2131296292;
  public static final int activity_main = 2131296293;
  public static final int activity_order_detail = 2131296294;
  public static final int activity_orders = 2131296295;
  public static final int activity_scan = 2131296296;
  public static final int activity_stops = 2131296297;
  public static final int add = 2131296298;
  public static final int addressAndNotesLabel = 2131296299;
  public static final int addressLabel = 2131296300;
  public static final int adjust_height = 2131296301;
  public static final int adjust_width = 2131296302;
  public static final int alertTitle = 2131296303;
  public static final int aligned = 2131296304;
  public static final int all = 2131296305;
  public static final int always = 2131296306;
  public static final int animateToEnd = 2131296307;
  public static final int animateToStart = 2131296308;
  public static final int asConfigured = 2131296309;
  public static final int async = 2131296310;
  public static final int auto = 2131296311;
  public static final int autoComplete = 2131296312;
  public static final int autoCompleteToEnd = 2131296313;
  public static final int autoCompleteToStart = 2131296314;
  public static final int barrier = 2131296315;
  public static final int baseline = 2131296316;
  public static final int beginOnFirstDraw = 2131296317;
  public static final int beginning = 2131296318;
  public static final int blocking = 2131296319;
  public static final int bottom = 2131296320;
  public static final int bounce = 2131296321;
  public static final int buttonPanel = 2131296322;
  public static final int center = 2131296323;
  public static final int center_horizontal = 2131296324;
  public static final int center_vertical = 2131296325;
  public static final int chain = 2131296326;
  public static final int chains = 2131296327;
  public static final int checkbox = 2131296328;
  public static final int chronometer = 2131296329;
  public static final int circle = 2131296330;
  /**
   * circle, circle1 and circle2 take 2131296330, 2131296331 and 2131296332. The bare name sorts
   * first because it is a prefix of the other two, and the digit '1' ranking below '2' orders the
   * rest.
   */
  public static final int circle1 = 2131296331;
  public static final int circle2 = 2131296332;
  public static final int clip_horizontal = 2131296333;
  public static final int clip_vertical = 2131296334;
  public static final int code_info = 2131296335;
  public static final int collapseActionView = 2131296336;
  public static final int contactPersonLabel = 2131296337;
  public static final int container = 2131296338;
  public static final int content = 2131296339;
  public static final int contentLL = 2131296340;
  public static final int contentPanel = 2131296341;
  public static final int coordinator = 2131296342;
  public static final int cos = 2131296343;
  public static final int countDeliveryLabel = 2131296344;
  public static final int countLabel = 2131296345;
  public static final int custom = 2131296346;
  public static final int customPanel = 2131296347;
  public static final int customerLabel = 2131296348;
  public static final int dark = 2131296349;
  public static final int dateLabel = 2131296350;
  public static final int dateToLabel = 2131296351;
  public static final int decelerate = 2131296352;
  public static final int decelerateAndComplete = 2131296353;
  public static final int decor_content_parent = 2131296354;
  public static final int default_activity_button = 2131296355;
  /**
   * delNoteNumberItem (2131296356) comes before deliveryNoteLabel (2131296357) because at the
   * fourth character 'N' ranks below 'i'. The comparison uses plain character codes, not
   * case-folding alphabetical order, so a capital inside a name can pull it ahead of a name that
   * would come first if case were ignored.
   */
  public static final int delNoteNumberItem = 2131296356;
  public static final int deliveryNoteLabel = 2131296357;
  public static final int deliveryNotesLabel = 2131296358;
  public static final int deliveryPickupReferenceLabel = 2131296359;
  public static final int deltaRelative = 2131296360;
  public static final int design_bottom_sheet = 2131296361;
  public static final int design_menu_item_action_area = 2131296362;
  public static final int design_menu_item_action_area_stub = 2131296363;
  public static final int design_menu_item_text = 2131296364;
  public static final int design_navigation_view = 2131296365;
  public static final int dhl_logo = 2131296366;
  public static final int dialog_del_note = 2131296367;
  public static final int dialog_del_note_et = 2131296368;
  public static final int dimensions = 2131296369;
  public static final int direct = 2131296370;
  public static final int disableHome = 2131296371;
  public static final int disablePostScroll = 2131296372;
  public static final int disableScroll = 2131296373;
  public static final int dispatcherComment = 2131296374;
  public static final int dispatcherCommentLabel = 2131296375;
  public static final int distanceAndStops = 2131296376;
  public static final int dragDown = 2131296377;
  public static final int dragEnd = 2131296378;
  public static final int dragLeft = 2131296379;
  public static final int dragRight = 2131296380;
  public static final int dragStart = 2131296381;
  public static final int dragUp = 2131296382;
  public static final int easeIn = 2131296383;
  public static final int easeInOut = 2131296384;
  public static final int easeOut = 2131296385;
  /**
   * editText, editTextAdd and editTextName come before edit_query because 'T' (84) ranks below '_'
   * (95). The four values run from 2131296386 to 2131296389.
   */
  public static final int editText = 2131296386;
  public static final int editTextAdd = 2131296387;
  public static final int editTextName = 2131296388;
  public static final int edit_query = 2131296389;
  public static final int end = 2131296390;
  public static final int enterAlways = 2131296391;
  public static final int enterAlwaysCollapsed = 2131296392;
  public static final int exitUntilCollapsed = 2131296393;
  public static final int expand_activities_button = 2131296394;
  public static final int expanded_menu = 2131296395;
  public static final int fill = 2131296396;
  public static final int fill_horizontal = 2131296397;
  public static final int fill_vertical = 2131296398;
  public static final int filled = 2131296399;
  public static final int firstDivider = 2131296400;
  public static final int fixed = 2131296401;
  public static final int flip = 2131296402;
  public static final int forever = 2131296403;
  public static final int fromLabel = 2131296404;
  public static final int ghost_view = 2131296405;
  public static final int gone = 2131296406;
  public static final int graph = 2131296407;
  public static final int graph_wrap = 2131296408;
  public static final int group_divider = 2131296409;
  public static final int groups = 2131296410;
  public static final int header = 2131296411;
  public static final int home = 2131296412;
  public static final int homeAsUp = 2131296413;
  public static final int honorRequest = 2131296414;
  public static final int horizontal = 2131296415;
  public static final int hybrid = 2131296416;
  public static final int icon = 2131296417;
  public static final int iconFR = 2131296418;
  public static final int iconLR = 2131296419;
  /**
   * icon_group and icon_only follow iconFR and iconLR for the same reason, since capital letters
   * rank below the underscore. This gives icon at 2131296417, then the others in turn up to
   * icon_only at 2131296421.
   */
  public static final int icon_group = 2131296420;
  public static final int icon_only = 2131296421;
  public static final int ifRoom = 2131296422;
  public static final int ignore = 2131296423;
  public static final int ignoreRequest = 2131296424;
  public static final int image = 2131296425;
  public static final int info = 2131296426;
  /**
   * The five input_layout_ entries, from input_layout_add to input_layout_username, take
   * 2131296427 to 2131296431, ordered by the text after the shared prefix.
   */
  public static final int input_layout_add = 2131296427;
  public static final int input_layout_name = 2131296428;
  public static final int input_layout_pin = 2131296429;
  public static final int input_layout_sb = 2131296430;
  public static final int input_layout_username = 2131296431;
  public static final int invisible = 2131296432;
  public static final int italic = 2131296433;
  public static final int item_touch_helper_previous_elevation = 2131296434;
  public static final int jumpToEnd = 2131296435;
  public static final int jumpToStart = 2131296436;
  /**
   * label (2131296437), label2 (2131296438) and labelInstruction (2131296439) follow character
   * order: the digit '2', code 50, ranks below 'I', code 73. 'I' in turn ranks below every
   * lower-case letter, so labeled comes next at 2131296440.
   */
  public static final int label = 2131296437;
  public static final int label2 = 2131296438;
  public static final int labelInstruction = 2131296439;
  public static final int labeled = 2131296440;
  public static final int largeLabel = 2131296441;
  public static final int layout = 2131296442;
  public static final int left = 2131296443;
  public static final int light = 2131296444;
  public static final int line = 2131296445;
  public static final int line1 = 2131296446;
  public static final int line2 = 2131296447;
  public static final int line3 = 2131296448;
  public static final int linear = 2131296449;
  public static final int linearLayoutShipments = 2131296450;
  public static final int listMode = 2131296451;
  public static final int list_item = 2131296452;
  public static final int ll = 2131296453;
  public static final int logged_carrier = 2131296454;
  public static final int logged_user = 2131296455;
  public static final int loginTXT = 2131296456;
  /**
   * mActiveShipments opens the longest block of names made of a lower-case m followed by a
   * capital. It holds 260 entries from here to mWorkStartedAllImgStop, with values 2131296457
   * through 2131296716. Within the block, ordering is still by character code, so the letters
   * after the m decide where each name sits.
   */
  public static final int mActiveShipments = 2131296457;
  public static final int mAddComment = 2131296458;
  public static final int mAddress = 2131296459;
  public static final int mAddressAndNotes = 2131296460;
  public static final int mAddressAndNotesChanged = 2131296461;
  /**
   * The Stop and Stop2 suffixes form consecutive trios: mAllStatusPanel, mAllStatusPanelStop and
   * mAllStatusPanelStop2 are 2131296462, 2131296463 and 2131296464, since each longer name extends
   * the shorter one and no other name falls between them. The same trio shape holds for
   * mAllWorkInteruptedAllText, mFabStatus, mShadowHalf, mWorkInteruptedAllImg, vActions and
   * vStatusInfoLabel. mAllWorkStartedAllText and mWorkStartedAllImg have only a Stop partner.
   */
  public static final int mAllStatusPanel = 2131296462;
  public static final int mAllStatusPanelStop = 2131296463;
  public static final int mAllStatusPanelStop2 = 2131296464;
  public static final int mAllStatusTitle = 2131296465;
  public static final int mAllStatusTitle2 = 2131296466;
  public static final int mAllWorkInteruptedAllText = 2131296467;
  public static final int mAllWorkInteruptedAllTextStop = 2131296468;
  public static final int mAllWorkInteruptedAllTextStop2 = 2131296469;
  public static final int mAllWorkStartedAllText = 2131296470;
  public static final int mAllWorkStartedAllTextStop = 2131296471;
  public static final int mAttachment = 2131296472;
  public static final int mBulkBtn = 2131296473;
  public static final int mButtonAddAttachment = 2131296474;
  public static final int mButtonAddAttachmentCamera = 2131296475;
  public static final int mButtonPart = 2131296476;
  public static final int mButtonSend = 2131296477;
  public static final int mCameraImg = 2131296478;
  public static final int mCameraView = 2131296479;
  public static final int mCashCheckRL = 2131296480;
  public static final int mCashCheckbox = 2131296481;
  public static final int mCashValue = 2131296482;
  public static final int mChangePin = 2131296483;
  public static final int mClients = 2131296484;
  public static final int mClose = 2131296485;
  /**
   * mColi, mColiChanged and mColiLabel run from 2131296486 to 2131296488. Other names carrying the
   * Changed suffix include mAddressAndNotesChanged, mContactChanged, mTimeWindowChanged,
   * mVolumeChanged and mWeightChanged. Each of them sits one above the name it extends and has an
   * id of its own.
   */
  public static final int mColi = 2131296486;
  public static final int mColiChanged = 2131296487;
  public static final int mColiLabel = 2131296488;
  public static final int mComment = 2131296489;
  public static final int mComments = 2131296490;
  public static final int mCommentsText = 2131296491;
  public static final int mContact = 2131296492;
  public static final int mContactChanged = 2131296493;
  public static final int mContactName = 2131296494;
  public static final int mContactPhone = 2131296495;
  public static final int mCountValue = 2131296496;
  /**
   * mCustomeChanged (2131296497) lands before mCustomer (2131296498) because the names part at the
   * ninth character, where 'C' ranks below 'r'. Both are distinct constants and are used with the
   * spelling shown.
   */
  public static final int mCustomeChanged = 2131296497;
  public static final int mCustomer = 2131296498;
  public static final int mDate = 2131296499;
  public static final int mDelImage = 2131296500;
  public static final int mDelNoteIcon = 2131296501;
  public static final int mDelete = 2131296502;
  public static final int mDeliveryCheckRL = 2131296503;
  public static final int mDeliveryCheckbox = 2131296504;
  public static final int mDeliveryNoteChanged = 2131296505;
  public static final int mDeliveryNoteValue = 2131296506;
  public static final int mDeliveryNotesLink = 2131296507;
  public static final int mDepartureDelayedComment = 2131296508;
  public static final int mDesc = 2131296509;
  public static final int mDescTitle = 2131296510;
  public static final int mDevTime = 2131296511;
  public static final int mDialogTitle = 2131296512;
  public static final int mDistance = 2131296513;
  public static final int mDistanceAndStopsCount = 2131296514;
  public static final int mDistanceLabel = 2131296515;
  public static final int mDrawerLayout = 2131296516;
  public static final int mEmptyRL = 2131296517;
  public static final int mEmptyTV = 2131296518;
  public static final int mExpectedDepartureTime = 2131296519;
  public static final int mFabNewMessage = 2131296520;
  public static final int mFabStatus = 2131296521;
  public static final int mFabStatusStop = 2131296522;
  public static final int mFabStatusStop2 = 2131296523;
  public static final int mFinishedShipments = 2131296524;
  public static final int mFinishedTV = 2131296525;
  public static final int mFinishedTVLine = 2131296526;
  public static final int mFrom = 2131296527;
  public static final int mGalleryPager = 2131296528;
  public static final int mHelp = 2131296529;
  public static final int mHelpWebView = 2131296530;
  public static final int mHours = 2131296531;
  public static final int mIcon = 2131296532;
  public static final int mInitialPin = 2131296533;
  public static final int mItemHeader = 2131296534;
  public static final int mLanguage = 2131296535;
  public static final int mLine = 2131296536;
  public static final int mLock = 2131296537;
  public static final int mLogin = 2131296538;
  public static final int mLogout = 2131296539;
  public static final int mMarkRead = 2131296540;
  public static final int mMarketButton = 2131296541;
  /**
   * The six mMasterPackage entries span 2131296542 to 2131296547. mMasterPackagesLW comes last
   * because, after the shared text, the capital 'S' of mMasterPackageStackability ranks below the
   * lower-case 's'.
   */
  public static final int mMasterPackageCount = 2131296542;
  public static final int mMasterPackageDeliveryNote = 2131296543;
  public static final int mMasterPackageName = 2131296544;
  public static final int mMasterPackageSize = 2131296545;
  public static final int mMasterPackageStackability = 2131296546;
  public static final int mMasterPackagesLW = 2131296547;
  public static final int mMessageBody = 2131296548;
  public static final int mMessagesIcon = 2131296549;
  public static final int mMinutes = 2131296550;
  public static final int mMovementTypeText = 2131296551;
  public static final int mMsgContent = 2131296552;
  public static final int mMsgContentScroll = 2131296553;
  public static final int mMsgContentWebView = 2131296554;
  public static final int mMsgIcon = 2131296555;
  public static final int mMsgPager = 2131296556;
  public static final int mMsgTabs = 2131296557;
  public static final int mName = 2131296558;
  public static final int mNameSize = 2131296559;
  public static final int mNameValue = 2131296560;
  public static final int mNavigateIcon = 2131296561;
  public static final int mNavigationView = 2131296562;
  public static final int mNewMessages = 2131296563;
  public static final int mNewMessagesFragment = 2131296564;
  public static final int mNextStopTV = 2131296565;
  public static final int mNotEmptyRL = 2131296566;
  public static final int mNotOkImg = 2131296567;
  public static final int mNotOkText = 2131296568;
  public static final int mNoteValue = 2131296569;
  public static final int mNotes = 2131296570;
  public static final int mOkImg = 2131296571;
  public static final int mOkText = 2131296572;
  public static final int mOptionalActionsLabel = 2131296573;
  public static final int mOrderCheckBulk = 2131296574;
  public static final int mOrderDetailActivity = 2131296575;
  /**
   * mOrderID (2131296576) and mOrderId (2131296577) differ only in the case of the final letter,
   * and so do mStopID (2131296667) and mStopId (2131296668). 'D' (68) ranks below 'd' (100), which
   * fixes their order. Each pair holds two distinct ids, so swapping one spelling for the other
   * changes the value a caller gets.
   */
  public static final int mOrderID = 2131296576;
  public static final int mOrderId = 2131296577;
  public static final int mOrderIdTV = 2131296578;
  public static final int mOrderListTitle = 2131296579;
  public static final int mOrderListTitleArea = 2131296580;
  public static final int mOrderPICT = 2131296581;
  public static final int mOrderPickDeliveryReference = 2131296582;
  public static final int mOrderReferenceOrderCode = 2131296583;
  public static final int mOrderStateChanged = 2131296584;
  public static final int mOrderStateTV = 2131296585;
  public static final int mOrderStatusIV = 2131296586;
  public static final int mOrders = 2131296587;
  public static final int mPackageType = 2131296588;
  public static final int mPackagesRecycler = 2131296589;
  public static final int mPhone = 2131296590;
  public static final int mPhoto = 2131296591;
  public static final int mPickDeliveryChanged = 2131296592;
  public static final int mPickReasonCodeDialog = 2131296593;
  public static final int mPickupDeliveryReference = 2131296594;
  public static final int mPicture = 2131296595;
  /**
   * mPin (2131296596), mPin2 (2131296597) and mPinAgain (2131296598) sort by the character after
   * the shared prefix, and the digit '2' ranks below the capital 'A'.
   */
  public static final int mPin = 2131296596;
  public static final int mPin2 = 2131296597;
  public static final int mPinAgain = 2131296598;
  public static final int mPlannedShipments = 2131296599;
  public static final int mProgress = 2131296600;
  public static final int mRC = 2131296601;
  /**
   * mReasonCodes, mReasonCodesBox and mReasonCodess are three separate ids, 2131296602 to
   * 2131296604. The capital 'B' ranks below 's', so the Box entry sits between the other two.
   */
  public static final int mReasonCodes = 2131296602;
  public static final int mReasonCodesBox = 2131296603;
  public static final int mReasonCodess = 2131296604;
  public static final int mReferenceCode = 2131296605;
  public static final int mReferenceOrCodeChanged = 2131296606;
  public static final int mRequiredActionsIcon = 2131296607;
  public static final int mReset = 2131296608;
  /**
   * mReturablePackagesIV (2131296609) comes ahead of mReturnCount (2131296610) because 'a' ranks
   * below 'n' at the seventh character. mReturnableAvtualET (2131296612) comes after mReturnIcon
   * (2131296611) because 'I' ranks below 'a'. The names are used exactly as spelled.
   */
  public static final int mReturablePackagesIV = 2131296609;
  public static final int mReturnCount = 2131296610;
  public static final int mReturnIcon = 2131296611;
  public static final int mReturnableAvtualET = 2131296612;
  public static final int mReturnableCaptionTV = 2131296613;
  public static final int mReturnableClientHeader = 2131296614;
  public static final int mReturnableClientName = 2131296615;
  public static final int mReturnableDescTitle = 2131296616;
  public static final int mReturnableIV = 2131296617;
  public static final int mReturnablePackages = 2131296618;
  public static final int mReturnablePackagesLink = 2131296619;
  public static final int mReturnablePcsActualLabel = 2131296620;
  public static final int mReturnablePcsPlanedLabel = 2131296621;
  public static final int mReturnablePlanedRealyContent = 2131296622;
  public static final int mReturnablePlannedUnit = 2131296623;
  public static final int mReturnablePlannedValue = 2131296624;
  public static final int mReturnableSetActualIB = 2131296625;
  public static final int mReturnableTotalTV = 2131296626;
  public static final int mReturnableTotalValueTV = 2131296627;
  public static final int mReturnableTotalValueUnitTV = 2131296628;
  public static final int mReturnableTypeIdTV = 2131296629;
  public static final int mReturnablesInOrders = 2131296630;
  public static final int mSave = 2131296631;
  public static final int mScanBarCodeCheckBox = 2131296632;
  public static final int mScanCheckRL = 2131296633;
  /**
   * mScanStatus, mScanStatus2, mScanStatusBarCode and mScanStatusBarCodeManual take 2131296634 to
   * 2131296637. The bare name leads as a prefix, and '2' ranks below 'B'.
   */
  public static final int mScanStatus = 2131296634;
  public static final int mScanStatus2 = 2131296635;
  public static final int mScanStatusBarCode = 2131296636;
  public static final int mScanStatusBarCodeManual = 2131296637;
  public static final int mScannedCode = 2131296638;
  public static final int mScroll = 2131296639;
  public static final int mSearch = 2131296640;
  public static final int mSearchRecycler = 2131296641;
  public static final int mSearchResultItem = 2131296642;
  public static final int mSeparator = 2131296643;
  public static final int mSeparator1 = 2131296644;
  public static final int mSeparator2 = 2131296645;
  public static final int mShadowHalf = 2131296646;
  public static final int mShadowHalfStop = 2131296647;
  public static final int mShadowHalfStop2 = 2131296648;
  public static final int mShipDate = 2131296649;
  public static final int mShipDateTo = 2131296650;
  public static final int mShipHeader = 2131296651;
  public static final int mShipID = 2131296652;
  public static final int mShipItem = 2131296653;
  public static final int mShipmentID = 2131296654;
  public static final int mShipmentPICT = 2131296655;
  public static final int mShooter = 2131296656;
  public static final int mSignActivity = 2131296657;
  public static final int mSignView = 2131296658;
  public static final int mSignatureCheckBox = 2131296659;
  public static final int mSignatureCheckRL = 2131296660;
  public static final int mSortBtn = 2131296661;
  public static final int mSt = 2131296662;
  public static final int mStatus = 2131296663;
  public static final int mStatusIcon = 2131296664;
  public static final int mStopAddress = 2131296665;
  public static final int mStopDetailHeader = 2131296666;
  public static final int mStopID = 2131296667;
  public static final int mStopId = 2131296668;
  public static final int mStopPICT = 2131296669;
  public static final int mStopsCount = 2131296670;
  public static final int mStopsLabel = 2131296671;
  public static final int mSubject = 2131296672;
  public static final int mSurface = 2131296673;
  public static final int mSync = 2131296674;
  public static final int mSysLogFragment = 2131296675;
  public static final int mSysLogs = 2131296676;
  public static final int mTabs = 2131296677;
  public static final int mText = 2131296678;
  public static final int mTextureView = 2131296679;
  public static final int mThumb = 2131296680;
  public static final int mThumbText = 2131296681;
  public static final int mThumbnails = 2131296682;
  /**
   * mTimeLL (2131296683) comes before mTimeLayout2 (2131296684) because the second 'L' ranks below
   * 'a'. mTimeMaxDep and mTimeMaxDep2 follow as a prefix pair at 2131296685 and 2131296686.
   */
  public static final int mTimeLL = 2131296683;
  public static final int mTimeLayout2 = 2131296684;
  public static final int mTimeMaxDep = 2131296685;
  public static final int mTimeMaxDep2 = 2131296686;
  public static final int mTimeWindow = 2131296687;
  public static final int mTimeWindowChanged = 2131296688;
  public static final int mTimeWindowLabel = 2131296689;
  public static final int mTimeWindowLabel2 = 2131296690;
  public static final int mTitle = 2131296691;
  /**
   * The ten mToolbar entries, mToolbarDelNotes through mToolbarStop, take the consecutive values
   * 2131296692 to 2131296701. mToolbarMsg and mToolbarMsgs are separate ids one apart.
   */
  public static final int mToolbarDelNotes = 2131296692;
  public static final int mToolbarDetail = 2131296693;
  public static final int mToolbarHelp = 2131296694;
  public static final int mToolbarMain = 2131296695;
  public static final int mToolbarMasterPackages = 2131296696;
  public static final int mToolbarMsg = 2131296697;
  public static final int mToolbarMsgs = 2131296698;
  public static final int mToolbarOrder = 2131296699;
  public static final int mToolbarReturnables = 2131296700;
  public static final int mToolbarStop = 2131296701;
  public static final int mVersion = 2131296702;
  public static final int mViewPager = 2131296703;
  public static final int mVolume = 2131296704;
  public static final int mVolumeChanged = 2131296705;
  public static final int mVolumeLabel = 2131296706;
  public static final int mWeighLabel = 2131296707;
  public static final int mWeight = 2131296708;
  public static final int mWeightChanged = 2131296709;
  public static final int mWithExceptionImg = 2131296710;
  public static final int mWithExceptionText = 2131296711;
  public static final int mWorkInteruptedAllImg = 2131296712;
  public static final int mWorkInteruptedAllImgStop = 2131296713;
  public static final int mWorkInteruptedAllImgStop2 = 2131296714;
  public static final int mWorkStartedAllImg = 2131296715;
  public static final int mWorkStartedAllImgStop = 2131296716;
  /**
   * m_logged_in (2131296717) follows mWorkStartedAllImgStop and comes before masked because the
   * underscore, code 95, ranks above 'W' (87) and below 'a' (97). It therefore sits just past the
   * end of the 260-entry block of m-plus-capital names.
   */
  public static final int m_logged_in = 2131296717;
  public static final int masked = 2131296718;
  /**
   * masterNotesDN_label follows masterNotesDN as a prefix extension. Both come before
   * masterNotesItemDN because 'D' ranks below 'I', so the four masterNotes entries span 2131296719
   * to 2131296722.
   */
  public static final int masterNotesDN = 2131296719;
  public static final int masterNotesDN_label = 2131296720;
  public static final int masterNotesItemDN = 2131296721;
  public static final int masterNotesItemDN_label = 2131296722;
  public static final int masterPackageDeliveryNoteLabel = 2131296723;
  public static final int masterPackageHeader = 2131296724;
  public static final int masterPackageNameLabel = 2131296725;
  public static final int masterRow = 2131296726;
  public static final int message = 2131296727;
  public static final int messageHeader = 2131296728;
  public static final int middle = 2131296729;
  public static final int mini = 2131296730;
  public static final int motion_base = 2131296731;
  public static final int mtrl_child_content_container = 2131296732;
  public static final int mtrl_internal_children_alpha_tag = 2131296733;
  public static final int multiply = 2131296734;
  public static final int nameLabel = 2131296735;
  public static final int nav_header_carrier_name = 2131296736;
  public static final int nav_header_driver_name = 2131296737;
  public static final int navigation_header_container = 2131296738;
  public static final int never = 2131296739;
  public static final int new_message = 2131296740;
  public static final int nextStopsLabel = 2131296741;
  public static final int none = 2131296742;
  public static final int normal = 2131296743;
  public static final int noteLabel = 2131296744;
  public static final int notes = 2131296745;
  public static final int notesLabel = 2131296746;
  /**
   * The three notification_ entries, 2131296747 to 2131296749, show another prefix chain:
   * notification_main_column comes before notification_main_column_container.
   */
  public static final int notification_background = 2131296747;
  public static final int notification_main_column = 2131296748;
  public static final int notification_main_column_container = 2131296749;
  public static final int ok = 2131296750;
  public static final int oldPinContainer = 2131296751;
  public static final int orderPickDeliveryLabel = 2131296752;
  public static final int orderReference_orderCodeLabel = 2131296753;
  public static final int outline = 2131296754;
  public static final int packed = 2131296755;
  public static final int parallax = 2131296756;
  public static final int parent = 2131296757;
  public static final int parentPanel = 2131296758;
  public static final int parentRelative = 2131296759;
  public static final int parent_matrix = 2131296760;
  public static final int path = 2131296761;
  public static final int pathRelative = 2131296762;
  public static final int percent = 2131296763;
  public static final int pin = 2131296764;
  public static final int pinAgainContainer = 2131296765;
  public static final int pinContainer = 2131296766;
  public static final int position = 2131296767;
  public static final int postLayout = 2131296768;
  public static final int progress_circular = 2131296769;
  public static final int progress_horizontal = 2131296770;
  public static final int radio = 2131296771;
  public static final int radio_all = 2131296772;
  public static final int radio_delivery = 2131296773;
  public static final int radio_pickup = 2131296774;
  public static final int ratio = 2131296775;
  public static final int rectangles = 2131296776;
  public static final int referenceCodeLabel = 2131296777;
  public static final int relativeLayout = 2131296778;
  public static final int remember_decision = 2131296779;
  public static final int returnablesLabel = 2131296780;
  public static final int reverseSawtooth = 2131296781;
  public static final int rg_order_type = 2131296782;
  public static final int right = 2131296783;
  public static final int right_icon = 2131296784;
  public static final int right_side = 2131296785;
  public static final int satellite = 2131296786;
  public static final int save_image_matrix = 2131296787;
  public static final int save_non_transition_alpha = 2131296788;
  public static final int save_scale_type = 2131296789;
  public static final int sawtooth = 2131296790;
  public static final int scanCodeEditManual = 2131296791;
  public static final int screen = 2131296792;
  public static final int scroll = 2131296793;
  public static final int scrollIndicatorDown = 2131296794;
  public static final int scrollIndicatorUp = 2131296795;
  public static final int scrollView = 2131296796;
  public static final int scrollable = 2131296797;
  /**
   * The ten search_ entries run from search_badge at 2131296798 to search_voice_btn at 2131296807.
   * secondDivider follows directly at 2131296808, since 'a' ranks below 'c' at the third
   * character.
   */
  public static final int search_badge = 2131296798;
  public static final int search_bar = 2131296799;
  public static final int search_button = 2131296800;
  public static final int search_close_btn = 2131296801;
  public static final int search_edit_frame = 2131296802;
  public static final int search_go_btn = 2131296803;
  public static final int search_mag_icon = 2131296804;
  public static final int search_plate = 2131296805;
  public static final int search_src_text = 2131296806;
  public static final int search_voice_btn = 2131296807;
  public static final int secondDivider = 2131296808;
  public static final int select_dialog_listview = 2131296809;
  public static final int selected = 2131296810;
  public static final int separator = 2131296811;
  public static final int shipDateToLabel = 2131296812;
  public static final int shortcut = 2131296813;
  public static final int showCustom = 2131296814;
  public static final int showHome = 2131296815;
  public static final int showTitle = 2131296816;
  public static final int sin = 2131296817;
  public static final int smallLabel = 2131296818;
  public static final int snackbar_action = 2131296819;
  public static final int snackbar_text = 2131296820;
  public static final int snap = 2131296821;
  public static final int snapMargins = 2131296822;
  public static final int spacer = 2131296823;
  public static final int spline = 2131296824;
  public static final int split_action_bar = 2131296825;
  public static final int spread = 2131296826;
  public static final int spread_inside = 2131296827;
  public static final int square = 2131296828;
  public static final int src_atop = 2131296829;
  public static final int src_in = 2131296830;
  public static final int src_over = 2131296831;
  public static final int stackabilityLabel = 2131296832;
  public static final int standard = 2131296833;
  public static final int start = 2131296834;
  public static final int startHorizontal = 2131296835;
  public static final int startVertical = 2131296836;
  public static final int staticLayout = 2131296837;
  public static final int staticPostLayout = 2131296838;
  public static final int stop = 2131296839;
  public static final int stretch = 2131296840;
  public static final int submenuarrow = 2131296841;
  public static final int submit_area = 2131296842;
  public static final int swipeLayout = 2131296843;
  public static final int tabMode = 2131296844;
  /**
   * The three tag_ entries, 2131296845 to 2131296847, differ from their neighbours only by name.
   * Nothing in this class groups entries beyond a shared prefix and adjacent values.
   */
  public static final int tag_transition_group = 2131296845;
  public static final int tag_unhandled_key_event_manager = 2131296846;
  public static final int tag_unhandled_key_listeners = 2131296847;
  public static final int terrain = 2131296848;
  /**
   * text (2131296849), text2 (2131296850) and textSpacerNoButtons (2131296851) order by the
   * character after the shared prefix. Further on, text_input_password_toggle (2131296856) comes
   * before textinput_counter (2131296857) because '_' (95) ranks below 'i' (105).
   */
  public static final int text = 2131296849;
  public static final int text2 = 2131296850;
  public static final int textSpacerNoButtons = 2131296851;
  public static final int textSpacerNoTitle = 2131296852;
  public static final int textStart = 2131296853;
  public static final int textView = 2131296854;
  public static final int textViewForgot = 2131296855;
  public static final int text_input_password_toggle = 2131296856;
  public static final int textinput_counter = 2131296857;
  public static final int textinput_error = 2131296858;
  public static final int textinput_helper_text = 2131296859;
  public static final int time = 2131296860;
  public static final int title = 2131296861;
  public static final int titleDividerNoCustom = 2131296862;
  public static final int title_template = 2131296863;
  public static final int toggle = 2131296864;
  public static final int top = 2131296865;
  public static final int topPanel = 2131296866;
  public static final int touch_outside = 2131296867;
  /**
   * transitionToEnd and transitionToStart come ahead of the five transition_ names because 'T'
   * ranks below '_'. The seven entries span 2131296868 to 2131296874.
   */
  public static final int transitionToEnd = 2131296868;
  public static final int transitionToStart = 2131296869;
  public static final int transition_current_scene = 2131296870;
  public static final int transition_layout_save = 2131296871;
  public static final int transition_position = 2131296872;
  public static final int transition_scene_layoutid_cache = 2131296873;
  public static final int transition_transform = 2131296874;
  public static final int triangle = 2131296875;
  public static final int truck = 2131296876;
  public static final int uniform = 2131296877;
  public static final int unlabeled = 2131296878;
  public static final int up = 2131296879;
  public static final int useLogo = 2131296880;
  /**
   * vActions opens the last block of names made of a lower-case letter followed by a capital. It
   * holds 29 entries from here to vVehicle, with values 2131296881 to 2131296909.
   */
  public static final int vActions = 2131296881;
  public static final int vActionsStop = 2131296882;
  public static final int vActionsStop2 = 2131296883;
  public static final int vActiveScreen = 2131296884;
  public static final int vAddress = 2131296885;
  public static final int vArrivalTime = 2131296886;
  public static final int vCity = 2131296887;
  public static final int vConfirmBtn = 2131296888;
  public static final int vConfirmShip = 2131296889;
  public static final int vContent = 2131296890;
  public static final int vContentGroup = 2131296891;
  public static final int vDate = 2131296892;
  public static final int vDepartureTime = 2131296893;
  public static final int vDetailBtn = 2131296894;
  public static final int vId = 2131296895;
  public static final int vInfoD = 2131296896;
  public static final int vInfoP = 2131296897;
  public static final int vMapIcon = 2131296898;
  public static final int vName = 2131296899;
  public static final int vRejectBtn = 2131296900;
  public static final int vStatus = 2131296901;
  public static final int vStatusActions = 2131296902;
  public static final int vStatusInfoLabel = 2131296903;
  public static final int vStatusInfoLabelStop = 2131296904;
  public static final int vStatusInfoLabelStop2 = 2131296905;
  public static final int vStops = 2131296906;
  public static final int vStreet = 2131296907;
  public static final int vTabsAndPager = 2131296908;
  public static final int vVehicle = 2131296909;
  /**
   * vehicleLabel (2131296910) sits after vVehicle because the capital 'V' that follows the leading
   * v in the v-block names ranks below 'e'.
   */
  public static final int vehicleLabel = 2131296910;
  public static final int vertical = 2131296911;
  public static final int view = 2131296912;
  public static final int view_offset_helper = 2131296913;
  public static final int visible = 2131296914;
  public static final int wide = 2131296915;
  public static final int withText = 2131296916;
  public static final int wrap = 2131296917;
  /**
   * wrap_content closes the table with the highest value, 2131296918. Integer.MAX_VALUE is
   * 2147483647, so 16186729 more consecutive values would still fit as positive ints, and an entry
   * appended here at 2131296919 would keep the run unbroken.
   */
  public static final int wrap_content = 2131296918;

}
