package androidx.navigation.common;

public final class R {
  private R() {}

  public static final class attr {
    public static final int action = 0x7f030002;

    public static final int argType = 0x7f03003d;

    public static final int destination = 0x7f03019c;

    public static final int enterAnim = 0x7f0301d2;

    public static final int exitAnim = 0x7f0301dd;

    public static final int launchSingleTop = 0x7f030299;

    public static final int mimeType = 0x7f030356;

    public static final int nullable = 0x7f03039c;

    public static final int popEnterAnim = 0x7f0303c8;

    public static final int popExitAnim = 0x7f0303c9;

    public static final int popUpTo = 0x7f0303ca;

    public static final int popUpToInclusive = 0x7f0303cb;

    public static final int popUpToSaveState = 0x7f0303cc;

    public static final int restoreState = 0x7f030412;

    public static final int route = 0x7f030418;

    public static final int startDestination = 0x7f030461;

    public static final int uri = 0x7f030546;

    private attr() {}
  }

  public static final class styleable {
    private styleable() {}

    /**
     * Attributes that can be used with a NavAction.
     *
     * @see #NavAction_android_id
     * @see #NavAction_destination
     * @see #NavAction_enterAnim
     * @see #NavAction_exitAnim
     * @see #NavAction_launchSingleTop
     * @see #NavAction_popEnterAnim
     * @see #NavAction_popExitAnim
     * @see #NavAction_popUpTo
     * @see #NavAction_popUpToInclusive
     * @see #NavAction_popUpToSaveState
     * @see #NavAction_restoreState
     */
    public static final int[] NavAction = {
      0x010100d0,
      0x7f03019c,
      0x7f0301d2,
      0x7f0301dd,
      0x7f030299,
      0x7f0303c8,
      0x7f0303c9,
      0x7f0303ca,
      0x7f0303cb,
      0x7f0303cc,
      0x7f030412};
    public static final int NavAction_android_id = 0;
    public static final int NavAction_destination = 1;
    public static final int NavAction_enterAnim = 2;
    public static final int NavAction_exitAnim = 3;
    public static final int NavAction_launchSingleTop = 4;
    public static final int NavAction_popEnterAnim = 5;
    public static final int NavAction_popExitAnim = 6;
    public static final int NavAction_popUpTo = 7;
    public static final int NavAction_popUpToInclusive = 8;
    public static final int NavAction_popUpToSaveState = 9;
    public static final int NavAction_restoreState = 10;
    /**
     * Attributes that can be used with a NavArgument.
     *
     * @see #NavArgument_android_defaultValue
     * @see #NavArgument_android_name
     * @see #NavArgument_argType
     * @see #NavArgument_nullable
     */
    public static final int[] NavArgument = {
      0x01010003,
      0x010101ed,
      0x7f03003d,
      0x7f03039c};
    public static final int NavArgument_android_name = 0;
    public static final int NavArgument_android_defaultValue = 1;
    public static final int NavArgument_argType = 2;
    public static final int NavArgument_nullable = 3;
    /**
     * Attributes used to construct a deep link.
     *
     * @see #NavDeepLink_action
     * @see #NavDeepLink_android_autoVerify
     * @see #NavDeepLink_mimeType
     * @see #NavDeepLink_uri
     */
    public static final int[] NavDeepLink = {
      0x010104ee,
      0x7f030002,
      0x7f030356,
      0x7f030546};
    public static final int NavDeepLink_android_autoVerify = 0;
    public static final int NavDeepLink_action = 1;
    public static final int NavDeepLink_mimeType = 2;
    public static final int NavDeepLink_uri = 3;
    /**
     * Attributes used to construct a navigation graph.
     *
     * @see #NavGraphNavigator_startDestination
     */
    public static final int[] NavGraphNavigator = {
      0x7f030461};
    public static final int NavGraphNavigator_startDestination = 0;
    /**
     * Attributes that can be used with a Navigator.
     *
     * @see #Navigator_android_label
     * @see #Navigator_android_id
     * @see #Navigator_route
     */
    public static final int[] Navigator = {
      0x01010001,
      0x010100d0,
      0x7f030418};
    public static final int Navigator_android_label = 0;
    public static final int Navigator_android_id = 1;
    public static final int Navigator_route = 2;
  }
}
