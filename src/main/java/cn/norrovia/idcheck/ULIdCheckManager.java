/*
 * Runs an anti-addiction identity gate for a game and limits minors' play time by a clock kept
 * from server time. init validates the config and initialises the official authentication service.
 * It then waits for a network, fetches the server time and starts a one-second clock, and check()
 * either accepts the saved identity or shows the rules notice followed by the identity dialog. A
 * submitted name and number pass local checks and are then accepted locally at level 2 or sent to
 * the official service, with delayed re-queries while still in authentication. State lives in one
 * shared instance (server time, the identity in force, listeners), and init must succeed before
 * the guarded public methods do anything but log.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.norrovia.idcheck.tools.IdCheckHttp;
import cn.norrovia.idcheck.tools.IdCheckLog;
import cn.norrovia.idcheck.tools.IdCheckResourceTool;
import cn.norrovia.idcheck.tools.IdCheckShareInfo;
import cn.norrovia.idcheck.tools.IdCheckTool;
import cn.norrovia.idcheck.widget.ULDialog;
import cn.norrovia.idcheck.widget.ULToast;

import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ULIdCheckManager
{
    /**
     * User-facing texts are non-final because a successful init replaces five of them (dialog
     * title, network, notice title, exit, confirm) with the app's string resources. The rest keep
     * these defaults.
     */
    protected static String ALREADY_CHECK_REAL_NAME = "您已实名";
    protected static String BUTTON_CONFIRM = "确认";
    protected static String BUTTON_EXIT = "退出";
    protected static String COMMON_DIALOG_TITLE = "提示";

    protected static String IDENTITY_IN_AUTH_BUT_PASS_BY_LOCAL = "您的身份信息成功通过初步校验，但仍处于认证状态中，后续将对您的身份信息重新进行认证";
    protected static String IDENTITY_NOTICE_TITLE = "防沉迷提示";
    protected static String ID_CHECK_SUCCESS = "实名认证成功";
    protected static String ID_INFO_VALIDATE_ERROR = "身份信息验证出错";
    protected static String ID_NUMBER_AND_NAME_CANNOT_BE_EMPTY = "姓名与身份证号不能为空";
    protected static String ID_NUMBER_CANNOT_BE_15_DIGIT = "不支持15位身份证号";
    protected static String ID_NUMBER_CANNOT_EMPTY = "身份证号不能为空";
    protected static String ID_NUMBER_FORMAT_ERROR = "身份证号码格式错误";
    protected static String INPUT_CHINESE_CHARACTER = "请输入中文字符";
    protected static String NAME_CANNOT_BE_EMPTY = "姓名不能为空";
    protected static String NAME_DO_NOT_MATCH_ID_NUMBER = "姓名与身份证号不匹配";
    protected static String NETWORK_NOT_AVAILABLE = "网络无连接，请检查网络设置";

    /**
     * The default delay in milliseconds (600000, ten minutes) between official status queries.
     * startQueryTimer uses it when the configured loop time is zero or negative.
     */
    private static final int QUERY_TIMER_LOOP_TIME = 600000;
    private static final String SDK_VERSION = "1.5.0";

    private static final String TAG = "ULIdCheckManager";

    /**
     * The one hour of the day, on the 24-hour HOUR_OF_DAY scale, in which a minor may play.
     * isOnPlayTime and getRemainTime both compare against it.
     */
    private static final int TIME_POINT = 20;

    private static boolean debug = false;
    /**
     * Created on the first getInstance call, without locking. IdentityInfo.parseAge also reads the
     * server time through it.
     */
    private static ULIdCheckManager instance;

    /**
     * Server time in milliseconds, set from the time response and advanced by 1000 on each timeRun
     * tick. isOnPlayTime and getRemainTime treat 0 as no time known yet.
     */
    private long currentServerTimeMillis;
    private ULIdCheckConfig idCheckConfig;
    /**
     * Built on the first showIdentityDialog call and reused afterwards, so its listeners keep the
     * Activity passed on that first call.
     */
    private Dialog identityDialog;
    /**
     * The identity whose limits are in force, set only by updateAntiAddiction. It is read by
     * isOnPlayTime and by the clock watcher.
     */
    private IdentityInfo identityInfo;
    private Activity mActivity;
    private Handler timeRunHandler;
    /**
     * Installed only when the under-age notice is dismissed. Until then every tick consults
     * nothing and the clock keeps running.
     */
    private TimeRunListener timeRunListener;
    /**
     * Listeners are notified in registration order. Nothing prevents duplicates, so a listener
     * registered twice is called twice.
     */
    private List<ULIdCheckListener> checkListenerList = new ArrayList<>();

    /**
     * Holiday flag from the time server. It ends up true when the response has no isHoliday field,
     * because that field defaults to 1.
     */
    private boolean isHolidayByServer = false;
    private boolean isInit = false;

    public static ULIdCheckManager getInstance()
    {
        if (instance == null)
        {
            instance = new ULIdCheckManager();
        }
        return instance;
    }

    /**
     * The checks run in a set order. An already initialised manager fails first, then level 0
     * fails even if the activity is null, and only then are the activity, config and
     * authentication config tested for null. The given listener goes to
     * ULOfficialAuthentication.init; this method reports only failures to it. If the official
     * service does not come up, isInit stays false and init may be called again.
     */
    public void init(Activity activity, ULIdCheckConfig idCheckConfig, ULIdCheckInitListener l)
    {
        if (isInit)
        {
            IdCheckLog.i(TAG, "init:already init");
            if (l != null)
            {
                l.onFail("init:already init");
            }
            return;
        }
        // Level 0 means checking is off. Because this test is guarded by a null check, a closed
        // config is reported ahead of a null activity.
        if (idCheckConfig != null && idCheckConfig.getIdentityCheckLevel() == 0)
        {
            IdCheckLog.e(TAG, "init:id check is closed");
            if (l != null)
            {
                l.onFail("id check is closed");
            }
            return;
        }
        else if (activity == null)
        {
            IdCheckLog.e(TAG, "init:Activity cannot be null");
            if (l != null)
            {
                l.onFail("init:Activity cannot be null");
            }
            return;
        }
        else if (idCheckConfig == null)
        {
            IdCheckLog.e(TAG, "init:ULIdCheckConfig cannot be null");
            if (l != null)
            {
                l.onFail("init:ULIdCheckConfig cannot be null");
            }
            return;
        }
        else if (idCheckConfig.getOfficialAuthenticationConfig() == null)
        {
            IdCheckLog.e(TAG, "init:OfficialAuthenticationConfig cannot be null");
            if (l != null)
            {
                l.onFail("init:OfficialAuthenticationConfig cannot be null");
            }
            return;
        }
        // Any level outside 0 to 3 is raised or lowered to 3, so a configured 7 behaves as 3.
        // Level 0 cannot reach here.
        if (idCheckConfig.getIdentityCheckLevel() != 0 && idCheckConfig.getIdentityCheckLevel() != 1 && idCheckConfig.getIdentityCheckLevel() != 2 && idCheckConfig.getIdentityCheckLevel() != 3)
        {
            idCheckConfig.setIdentityCheckLevel(3);
        }
        this.mActivity = activity;
        this.idCheckConfig = idCheckConfig;
        ULIdCheckConfig.OfficialAuthenticationConfig officialAuthenticationConfig = idCheckConfig.getOfficialAuthenticationConfig();
        ULOfficialAuthentication.init(activity, officialAuthenticationConfig.getGameCode(), officialAuthenticationConfig.getSecret(), officialAuthenticationConfig.getExtra(), l);
        // isInit depends on the official service, not on this method's own checks. While it is
        // false, every guarded public method only logs "call init() first".
        if (ULOfficialAuthentication.isInit())
        {
            this.isInit = true;
            COMMON_DIALOG_TITLE = activity.getString(IdCheckResourceTool.getStringId(activity, "ul_common_dialog_title"));
            NETWORK_NOT_AVAILABLE = activity.getString(IdCheckResourceTool.getStringId(activity, "ul_network_not_available"));
            IDENTITY_NOTICE_TITLE = activity.getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_notice_title"));
            BUTTON_EXIT = activity.getString(IdCheckResourceTool.getStringId(activity, "ul_btn_exit"));
            BUTTON_CONFIRM = activity.getString(IdCheckResourceTool.getStringId(activity, "ul_btn_confirm"));
            // Starts the start-up chain: network check, then server time, then the clock and the
            // identity check.
            checkNetworkConnectionBeforeStart(activity);
        }
    }

    /**
     * Loops through the dialog's dismiss listener. Each dismissal re-tests connectivity, with no
     * limit, and initGameTime runs only once a network is available.
     */
    private void checkNetworkConnectionBeforeStart(final Activity activity)
    {
        if (!IdCheckTool.isNetworkAvailable(activity))
        {
            // keep asking until the network becomes available
            ULDialog.showMessage(activity, activity.getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_warm_prompt")), activity.getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_network_required_by_anti_addiction")), new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dialog)
                {
                    checkNetworkConnectionBeforeStart(activity);
                }
            });
        }
        else
        {
            initGameTime(activity);
        }
    }

    /**
     * Posts to the UI thread and builds a new non-cancelable dialog each call, so only the confirm
     * button closes it. The recharge line is hidden when payment is disabled. With
     * followedByIdentityDialog set, confirming opens the identity dialog.
     */
    private void showAntiAddictionNotice(final Activity activity, final boolean followedByIdentityDialog)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                final Dialog dialog = new Dialog(activity, IdCheckResourceTool.getStyleId(activity, "ul_identity_check_dialog_style"));
                View view = activity.getLayoutInflater().inflate(IdCheckResourceTool.getLayoutId(activity, "ul_identity_check_anti_addiction_rules_layout"), null);
                if (!ULIdCheckManager.this.getIdCheckConfig().isPayEnabled())
                {
                    view.findViewById(IdCheckResourceTool.getId(activity, "ul_identity_check_anti_addiction_rules_dialog_recharge_text")).setVisibility(View.GONE);
                }
                view.findViewById(IdCheckResourceTool.getId(activity, "ul_identity_check_anti_addiction_rules_dialog_confirm")).setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        if (followedByIdentityDialog)
                        {
                            ULIdCheckManager.this.showIdentityDialog(activity);
                        }
                    }
                });
                dialog.setContentView(view);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    /**
     * Does nothing but log before init. Closing at level 2 or 3 notifies cancel with hasToExit
     * true and exits the game; at level 0 or 1 it notifies cancel with false and the player goes
     * on. The cancel button notifies cancel(false) at any level and re-applies the saved
     * identity's limits. The fields are prefilled from the saved identity when it has a name or
     * number, and otherwise from the typing history.
     */
    public void showIdentityDialog(final Activity activity)
    {
        if (this.isInit)
        {
            if (this.identityDialog == null)
            {
                this.identityDialog = new Dialog(activity, IdCheckResourceTool.getStyleId(activity, "ul_identity_check_dialog_style"));
                final View view = activity.getLayoutInflater().inflate(IdCheckResourceTool.getLayoutId(activity, "ul_identity_check_dialog_layout"), null);
                final EditText etName = view.findViewById(IdCheckResourceTool.getId(activity, "ul_et_identity_name"));
                final EditText etIdentityNumber = view.findViewById(IdCheckResourceTool.getId(activity, "ul_et_identity_number"));
                etName.addTextChangedListener(new TextWatcher()
                {
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // Empty input, or input made only of characters in U+4E00 to U+9FA5, is
                        // saved to history. Anything else is stripped, and setText fires this
                        // watcher again with the cleaned text, which is then saved. For example,
                        // typing "张a三" shows the toast, sets "张三", and the second call stores
                        // "张三".
                        if (TextUtils.isEmpty(s) || Pattern.matches("^[一-龥]+$", s.toString()))
                        {
                            IdCheckShareInfo.getInstance().putString(activity, "identityInputHistory", "name", s.toString());
                            return;
                        }
                        // strip every non-Chinese character from the name
                        ULToast.showTop(activity, ULIdCheckManager.INPUT_CHINESE_CHARACTER, Toast.LENGTH_SHORT);
                        String newName = s.toString().replaceAll("[^一-龥]+", "");
                        etName.setText(newName);
                        // setText resets the selection, so the caret is put back at the end of the
                        // cleaned name.
                        etName.setSelection(newName.length());
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    public void afterTextChanged(Editable s)
                    {
                    }
                });
                etIdentityNumber.addTextChangedListener(new TextWatcher()
                {
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // The number is persisted on every change, so a reopened dialog or a
                        // restarted app shows the partial input.
                        IdCheckShareInfo.getInstance().putString(activity, "identityInputHistory", "identityNumber", s.toString());
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    public void afterTextChanged(Editable s)
                    {
                    }
                });
                // The saved identity wins over the typing history only when it has a name or a
                // number. A saved object with both empty falls back to the history, just as a
                // missing one does.
                IdentityInfo identityInfo = ULIdCheckTool.loadIdentityInfo(activity);
                String cacheName = IdCheckShareInfo.getInstance().getString(activity, "identityInputHistory", "name", "");
                String cacheIdentityNumber = IdCheckShareInfo.getInstance().getString(activity, "identityInputHistory", "identityNumber", "");
                if (identityInfo != null)
                {
                    if (TextUtils.isEmpty(identityInfo.getName()) && TextUtils.isEmpty(identityInfo.getIdentityNumber()))
                    {
                        etName.setText(cacheName);
                        etIdentityNumber.setText(cacheIdentityNumber);
                    }
                    else
                    {
                        etName.setText(identityInfo.getName());
                        etIdentityNumber.setText(identityInfo.getIdentityNumber());
                    }
                }
                else
                {
                    etName.setText(cacheName);
                    etIdentityNumber.setText(cacheIdentityNumber);
                }
                view.findViewById(IdCheckResourceTool.getId(activity, "ul_btn_identity_check_submit")).setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The values are read from the view at click time through the
                        // ULIdCheckTool helpers.
                        ULIdCheckManager.this.checkIdentity(activity, ULIdCheckTool.getEditName(activity, view), ULIdCheckTool.getEditIdentityNumber(activity, view));
                    }
                });
                view.findViewById(IdCheckResourceTool.getId(activity, "ul_btn_identity_check_close")).setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        ULIdCheckManager.this.dismissIdentityDialog();
                        if (ULIdCheckManager.this.idCheckConfig.getIdentityCheckLevel() > 1)
                        {
                            ULIdCheckManager.this.callIdentityCheckListenerCancel(true);
                            ULIdCheckTool.exitGame();
                            return;
                        }
                        ULIdCheckManager.this.callIdentityCheckListenerCancel(false);
                    }
                });
                // Only the game age levels 8, 12 and 16 show a badge, each with its own drawable.
                // Other levels leave the image at its layout default.
                int gameAgeLevel = getIdCheckConfig().getGameAgeLevel();
                if (gameAgeLevel == 8 || gameAgeLevel == 12 || gameAgeLevel == 16)
                {
                    ImageView ivAgeLevelNotice = view.findViewById(IdCheckResourceTool.getId(activity, "ul_iv_age_level_notice"));
                    ivAgeLevelNotice.setVisibility(View.VISIBLE);
                    switch (gameAgeLevel)
                    {
                        case 8:
                            ivAgeLevelNotice.setBackgroundResource(IdCheckResourceTool.getDrawableId(activity, "ul_identity_check_game_age_level_8"));
                            break;
                        case 12:
                            ivAgeLevelNotice.setBackgroundResource(IdCheckResourceTool.getDrawableId(activity, "ul_identity_check_game_age_level_12"));
                            break;
                        case 16:
                            ivAgeLevelNotice.setBackgroundResource(IdCheckResourceTool.getDrawableId(activity, "ul_identity_check_game_age_level_16"));
                            break;
                        default:
                            ivAgeLevelNotice.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
                view.findViewById(IdCheckResourceTool.getId(activity, "ul_btn_identity_check_cancel")).setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        ULIdCheckManager.this.callIdentityCheckListenerCancel(false);
                        ULIdCheckManager.this.identityDialog.dismiss();
                        // Re-applies the saved identity's limits, so a verified minor who reopens
                        // and cancels the dialog is still held to the play-time rules.
                        IdentityInfo identityInfo = ULIdCheckTool.loadIdentityInfo(activity);
                        if (identityInfo != null)
                        {
                            ULIdCheckManager.this.updateAntiAddiction(activity, identityInfo);
                        }
                    }
                });
                this.identityDialog.setContentView(view);
                this.identityDialog.setCancelable(false);
            }
            this.identityDialog.show();
            return;
        }
        IdCheckLog.e(TAG, "call init() first");
    }

    /**
     * The steps run in order: init guard, input check, number format, game age gate, a match with
     * the saved identity, network check, the level-2 local pass, and finally the official check.
     * Each rejection returns early with the dialog left in place, except the age gate, which
     * closes it.
     */
    public void checkIdentity(final Activity activity, final String name, final String identityNumber)
    {
        if (!this.isInit)
        {
            IdCheckLog.e(TAG, "call init() first");
        }
        else if (ULIdCheckTool.checkInputInfo(activity, name, identityNumber))
        {
            if (!ULIdCheckTool.checkIdentityLegality(identityNumber))
            {
                ULToast.showTop(activity, ID_NUMBER_FORMAT_ERROR, Toast.LENGTH_SHORT);
                return;
            }
            IdentityInfo checkIdentityInfo = new IdentityInfo(identityNumber, name);
            int gameAgeLevel = getIdCheckConfig().getGameAgeLevel();
            // The age is computed from the server time. For example, at game age level 12 a
            // ten-year-old gets the notice formatted with 12, and dismissing it reopens the
            // identity dialog through mActivity.
            if ((gameAgeLevel == 8 || gameAgeLevel == 12 || gameAgeLevel == 16) && checkIdentityInfo.getAge() < gameAgeLevel)
            {
                String message = String.format(activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_game_age_level_notice")), gameAgeLevel);
                dismissIdentityDialog();
                ULDialog.showMessage(activity, IDENTITY_NOTICE_TITLE, message, new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                        ULIdCheckManager.this.showIdentityDialog(mActivity);
                    }
                });
                return;
            }
            IdentityInfo identityInfo = ULIdCheckTool.loadIdentityInfo(activity);
            // The network and the official service are skipped only when both the number and the
            // name equal the saved identity exactly. A missing saved identity, or any difference,
            // goes on to verification.
            if (identityInfo == null || !identityNumber.equals(identityInfo.getIdentityNumber()) || !name.equals(identityInfo.getName()))
            {
                if (!IdCheckTool.isNetworkAvailable(activity))
                {
                    ULToast.showTop(activity, NETWORK_NOT_AVAILABLE, Toast.LENGTH_SHORT);
                    IdCheckLog.e(TAG, NETWORK_NOT_AVAILABLE);
                    return;
                }
                else if (this.idCheckConfig.getIdentityCheckLevel() == 2)
                {
                    IdCheckLog.i(TAG, "仅身份证号码校验格式");
                    dismissIdentityDialog();
                    ULIdCheckTool.saveIdentityInfo(this.mActivity, checkIdentityInfo);
                    callIdentityCheckListenerSuccess(checkIdentityInfo);
                    updateAntiAddiction(activity, checkIdentityInfo);
                    ULToast.showTop(activity, ID_CHECK_SUCCESS, Toast.LENGTH_SHORT);
                    return;
                }
                IdCheckLog.i(TAG, "使用政府官方实名认证");
                // One callback object is made per submission and reused by every later poll, so
                // passedOnTemp carries across the queries for this number.
                ULOfficialAuthentication.CallBack callBack = new ULOfficialAuthentication.CallBack()
                {
                    private boolean passedOnTemp = false;

                    public void onResult(ULOfficialAuthentication.Result result)
                    {
                        IdCheckLog.i(ULIdCheckManager.TAG, "onResult:" + result.toString());
                        switch (result.getCode())
                        {
                            // Code 0 is a rejection. Listeners get result.toString(), the toast
                            // shows the message, and the dialog stays open for another try.
                            case 0:
                                ULIdCheckManager.this.callIdentityCheckListenerFailed(result.toString());
                                ULToast.showTop(activity, result.getMsg(), Toast.LENGTH_SHORT);
                                return;
                            // Code 1 is a pass. The identity is saved, its limits applied and the
                            // dialog closed before listeners hear of success.
                            case 1:
                                IdentityInfo identityInfo = new IdentityInfo(identityNumber, name);
                                ULIdCheckTool.saveIdentityInfo(activity, identityInfo);
                                ULIdCheckManager.this.updateAntiAddiction(activity, identityInfo);
                                ULIdCheckManager.this.dismissIdentityDialog();
                                ULToast.showTop(activity, result.getMsg(), Toast.LENGTH_SHORT);
                                ULIdCheckManager.this.callIdentityCheckListenerSuccess(identityInfo);
                                return;
                            case 2:
                                // still being verified: let the player in for now and query again later
                                if (ULIdCheckManager.this.getIdCheckConfig().isPassInAuthOnTemp())
                                {
                                    // The player is let in once. A later poll that still answers
                                    // 2 only schedules the next query.
                                    if (this.passedOnTemp)
                                    {
                                        ULIdCheckManager.this.startQueryTimer(identityNumber, this);
                                        return;
                                    }
                                    // On the first code 2 the dialog closes and limits are applied
                                    // from an identity that is not saved here. A query is then
                                    // scheduled and listeners are told of success.
                                    this.passedOnTemp = true;
                                    ULIdCheckManager.this.dismissIdentityDialog();
                                    ULToast.showTop(activity, ULIdCheckManager.IDENTITY_IN_AUTH_BUT_PASS_BY_LOCAL, Toast.LENGTH_LONG);
                                    IdentityInfo tempIdentityInfo = new IdentityInfo(identityNumber, name);
                                    ULIdCheckManager.this.updateAntiAddiction(activity, tempIdentityInfo);
                                    ULIdCheckManager.this.startQueryTimer(identityNumber, this);
                                    ULIdCheckManager.this.callIdentityCheckListenerSuccess(tempIdentityInfo);
                                    return;
                                }
                                // Without the pass-in-auth option, code 2 counts as a failure and
                                // the dialog stays open.
                                ULToast.showTop(activity, result.getMsg(), Toast.LENGTH_LONG);
                                ULIdCheckManager.this.callIdentityCheckListenerFailed(result.toString());
                                return;
                            // Any other code is ignored, with no toast and no listener call.
                            default:
                                return;
                        }
                    }
                };
                // A number still pending with the official service is queried rather than checked
                // again, so resubmitting it does not start a new authentication.
                if (ULOfficialAuthentication.isInAuth(identityNumber))
                {
                    ULOfficialAuthentication.query(identityNumber, callBack);
                    return;
                }
                else
                {
                    ULOfficialAuthentication.check(name, identityNumber, callBack);
                    return;
                }
            }
            ULToast.showTop(activity, ALREADY_CHECK_REAL_NAME, Toast.LENGTH_SHORT);
            dismissIdentityDialog();
            callIdentityCheckListenerSuccess(identityInfo);
            updateAntiAddiction(activity, identityInfo);
        }
    }

    /**
     * Posts one delayed query on the main looper; it does not repeat on its own. Repetition comes
     * from the callback calling this again on each further code 2, and codes 0 and 1 end the
     * chain. With a configured loop time of 0, the query runs after 600000 ms.
     */
    private void startQueryTimer(final String idNumber, final ULOfficialAuthentication.CallBack callBack)
    {
        IdCheckLog.e(TAG, "startQueryTimer");
        int loopTime = getIdCheckConfig().getQueryTimerLoopTime();
        if (loopTime <= 0)
        {
            loopTime = QUERY_TIMER_LOOP_TIME;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            public void run()
            {
                ULOfficialAuthentication.query(idNumber, callBack);
            }
        }, loopTime);
    }

    /**
     * Dismissing the notice always notifies onAntiExit and then exits the game; the player cannot
     * continue from here.
     */
    private void showForbiddenTimeNotice(final Activity activity)
    {
        String message = activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_anti_addiction_forbidden_time_notice"));
        ULDialog.showMessage(activity, IDENTITY_NOTICE_TITLE, message, new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                ULIdCheckManager.this.callIdentityCheckListenerAntiExit();
                ULIdCheckTool.exitGame();
            }
        });
    }

    private void showPlayTimeEndNotice(final Activity activity)
    {
        String message = activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_anti_addiction_play_time_end_notice"));
        ULDialog.showMessage(activity, IDENTITY_NOTICE_TITLE, message, new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                ULIdCheckManager.this.callIdentityCheckListenerAntiExit();
                ULIdCheckTool.exitGame();
            }
        });
    }

    /**
     * Dismissing re-fetches the server time, so a failing time server makes this dialog come back
     * with no retry limit.
     */
    private void showServerUnavailableDialog(final Activity activity)
    {
        ULDialog.showMessage(activity, activity.getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_warm_prompt")), activity.getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_server_unavailable")), new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                ULIdCheckManager.this.initGameTime(activity);
            }
        });
    }

    /**
     * Every failure path leads to showServerUnavailableDialog, whose dismissal calls this method
     * again: a network error, a non-success status, or an exception while parsing. Only a parsed
     * response starts the clock and the identity check.
     */
    private void initGameTime(final Activity activity)
    {
        IdCheckHttp.doGet("https://timeserver.example/returntime", new Callback()
        {
            public void onFailure(Call call, IOException e)
            {
                IdCheckLog.e(ULIdCheckManager.TAG, "onFailure:" + e.getMessage());
                ULIdCheckManager.this.showServerUnavailableDialog(activity);
            }

            public void onResponse(Call call, Response response) throws IOException
            {
                // OkHttp responses hold a connection until closed, so an unsuccessful one is
                // closed before the retry dialog.
                if (response == null || !response.isSuccessful())
                {
                    if (response != null)
                    {
                        response.close();
                    }
                    ULIdCheckManager.this.showServerUnavailableDialog(activity);
                    return;
                }
                try
                {
                    String result = response.body().string();
                    IdCheckLog.i(ULIdCheckManager.TAG, "onResponse:" + result);
                    JsonObject jo = JsonObject.readFrom(result);
                    // A missing date field leaves the value at 0, whose one-digit length is not
                    // scaled below.
                    ULIdCheckManager.this.currentServerTimeMillis = IdCheckTool.GetJsonValLong(jo, "date", 0L);
                    // the server may answer in seconds instead of milliseconds
                    if (String.valueOf(ULIdCheckManager.this.currentServerTimeMillis).length() == 10)
                    {
                        ULIdCheckManager.this.currentServerTimeMillis = ULIdCheckManager.this.currentServerTimeMillis * 1000;
                    }
                    IdCheckLog.i(ULIdCheckManager.TAG, "currentMillis:" + ULIdCheckManager.this.currentServerTimeMillis);
                    // Defaulting to 1 means a response without the field counts as a holiday.
                    int isHoliday = IdCheckTool.GetJsonValInt(jo, "isHoliday", 1);
                    IdCheckLog.i(ULIdCheckManager.TAG, "isHoliday:" + isHoliday);
                    ULIdCheckManager.this.setHolidayByServer(isHoliday == 1);
                    // Both steps touch views and dialogs, so they run on the UI thread. The clock
                    // starts before check() so the time is advancing by the time a watcher is
                    // installed.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            ULIdCheckManager.this.timeRun(activity);
                            ULIdCheckManager.this.check(activity);
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    ULIdCheckManager.this.showServerUnavailableDialog(activity);
                }
            }
        });
    }

    /**
     * Asks the watcher before each tick, and a true answer ends this chain because nothing further
     * is posted. Otherwise one delayed runnable adds 1000 ms to the server time, reports the tick
     * and calls this again. The Handler is made once and reused.
     */
    private void timeRun(final Activity activity)
    {
        if (this.timeRunHandler == null)
        {
            this.timeRunHandler = new Handler(Looper.getMainLooper());
        }
        // advance the server time by one second per tick until the listener asks to stop
        if (!callTimeRunBeforeTimeIncreased())
        {
            this.timeRunHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    ULIdCheckManager.this.currentServerTimeMillis = ULIdCheckManager.this.currentServerTimeMillis + 1000;
                    ULIdCheckManager.this.callTimeRunAfterTimeIncreased();
                    ULIdCheckManager.this.timeRun(activity);
                }
            }, 1000);
        }
    }

    /**
     * A saved, valid identity is either shown again in the dialog (when configured always),
     * stopped by the game age gate, or accepted. Acceptance notifies success, applies limits and
     * reports 1. Without a valid saved identity the rules notice opens, and the identity dialog
     * follows it.
     */
    private void check(final Activity activity)
    {
        if (isCheckIdentity(this.mActivity))
        {
            IdentityInfo identityInfo = ULIdCheckTool.loadIdentityInfo(activity);
            // Not null here, because isCheckIdentity has just loaded the same record and found it
            // valid.
            IdCheckLog.i(TAG, "已实名:\n" + identityInfo.toString());
            if (this.idCheckConfig.isShowIdentityDialogAlways())
            {
                showIdentityDialog(activity);
                return;
            }
            int gameAgeLevel = getIdCheckConfig().getGameAgeLevel();
            if ((gameAgeLevel == 8 || gameAgeLevel == 12 || gameAgeLevel == 16) && identityInfo.getAge() < gameAgeLevel)
            {
                String message = String.format(activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_game_age_level_notice")), gameAgeLevel);
                dismissIdentityDialog();
                ULDialog.showMessage(activity, IDENTITY_NOTICE_TITLE, message, new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                        ULIdCheckManager.this.showIdentityDialog(ULIdCheckManager.this.mActivity);
                    }
                });
                return;
            }
            callIdentityCheckListenerSuccess(identityInfo);
            updateAntiAddiction(activity, identityInfo);
            // Reports 1 to the official service after a saved identity is accepted; onGameOffline
            // reports 0. The result is only logged.
            ULOfficialAuthentication.report(1, new ULOfficialAuthentication.CallBack()
            {
                public void onResult(ULOfficialAuthentication.Result result)
                {
                    IdCheckLog.i(ULIdCheckManager.TAG, "数据上报结果:" + result);
                }
            });
            return;
        }
        IdCheckLog.e(TAG, "未实名");
        showAntiAddictionNotice(activity, true);
    }

    /**
     * Besides answering, this clears the stored identity whenever it is missing, has an empty name
     * or an invalid number. Before init it returns false without clearing anything.
     */
    public boolean isCheckIdentity(Context context)
    {
        if (!this.isInit)
        {
            IdCheckLog.e(TAG, "call init() first");
            return false;
        }
        IdentityInfo identityInfo = ULIdCheckTool.loadIdentityInfo(context);
        if (identityInfo != null)
        {
            String identityNumber = identityInfo.getIdentityNumber();
            String name = identityInfo.getName();
            if (name != null && !"".equals(name) && ULIdCheckTool.checkIdentityLegality(identityNumber))
            {
                return true;
            }
        }
        ULIdCheckTool.cleanIdentityInfo(context);
        return false;
    }

    /**
     * Only a minor (type 1) gets the notice and limits. An adult or unknown-age identity just
     * replaces the one in memory, and an existing watcher keeps running but then sees isOnPlayTime
     * as true.
     */
    private void updateAntiAddiction(Activity activity, IdentityInfo identityInfo)
    {
        this.identityInfo = identityInfo;
        if (identityInfo.getIdentityType() == 1)
        {
            showUnderAgeAntiAddictionNotice(activity);
        }
    }

    /**
     * The consumption limit is set first, so it applies even when play is forbidden. Outside play
     * time the player is shown the forbidden notice and then exits. Otherwise the notice shows the
     * remaining minutes (at 20:45 that is 15), and the tick watcher is installed only when it is
     * dismissed.
     */
    private void showUnderAgeAntiAddictionNotice(final Activity activity)
    {
        ULConsumptionCheck.getInstance().setConsumptionLimit(this.identityInfo);
        if (!isOnPlayTime())
        {
            showForbiddenTimeNotice(activity);
            return;
        }
        String timeNotice = String.format(activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_anti_addiction_remain_game_time_notice")), getRemainTime());
        String message;
        if (getIdCheckConfig().isPayEnabled())
        {
            // The charge text depends on the age bracket: under 8, 8 to 15, or 16 to 17. Any other
            // age, or payment disabled, leaves the second part empty.
            if (this.identityInfo.getAge() < 8)
            {
                message = activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_anti_addiction_below_8_years_old_charge_notice"));
            }
            else if (this.identityInfo.getAge() >= 8 && this.identityInfo.getAge() < 16)
            {
                message = activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_anti_addiction_8_to_15_years_old_charge_notice"));
            }
            else if (this.identityInfo.getAge() >= 16 && this.identityInfo.getAge() < 18)
            {
                message = activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_anti_addiction_16_to_17_years_old_charge_notice"));
            }
            else
            {
                message = "";
            }
        }
        else
        {
            message = "";
        }
        String content = String.format("%s\n\n%s", timeNotice, message);
        ULDialog.showMessage(activity, IDENTITY_NOTICE_TITLE, content, new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                // Installed on each dismissal and replaces any earlier watcher.
                ULIdCheckManager.this.timeRunListener = new TimeRunListener()
                {
                    public void afterTimeIncreased()
                    {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(ULIdCheckManager.this.currentServerTimeMillis);
                        // Logs once every 10 seconds of server time, whenever the whole-second
                        // count is a multiple of 10. For example, 120000 ms gives 120 s, which is
                        // logged.
                        if (ULIdCheckManager.this.currentServerTimeMillis / 1000 % 10 == 0)
                        {
                            IdCheckLog.i(ULIdCheckManager.TAG, "当前时间:" + ULIdCheckManager.this.currentServerTimeMillis);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                            IdCheckLog.i(ULIdCheckManager.TAG, "当前时间format:" + sdf.format(calendar.getTime()));
                        }
                    }

                    public boolean beforeTimeIncreased()
                    {
                        // Without an identity in force the watcher does nothing and lets the clock
                        // continue. It is the identity in memory, as a temporary pass is never
                        // saved.
                        if (ULIdCheckManager.this.identityInfo == null)
                        {
                            return false;
                        }
                        // For example, at 20:55:00 the remaining time is 5 and the second is 0, so
                        // a warning shows. At 20:55:01 nothing shows, because each tick adds
                        // exactly 1000 ms and only one tick per minute has second 0.
                        int remainTime = ULIdCheckManager.this.getRemainTime();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(ULIdCheckManager.this.currentServerTimeMillis);
                        int second = calendar.get(Calendar.SECOND);
                        // Returning true stops the clock, so the end notice appears once; its
                        // dismissal exits the game.
                        if (!ULIdCheckManager.this.isOnPlayTime())
                        {
                            ULIdCheckManager.this.showPlayTimeEndNotice(activity);
                            return true;
                        }
                        // warn when 5, 2 and 1 minutes of play time remain
                        if ((remainTime == 5 || remainTime == 2 || remainTime == 1) && second == 0)
                        {
                            String message = String.format(activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_anti_addiction_remain_game_time_notice")), remainTime);
                            ULDialog.showMessage(activity, ULIdCheckManager.IDENTITY_NOTICE_TITLE, message);
                        }
                        return false;
                    }
                };
            }
        });
    }

    /**
     * Returns true with no identity or an adult one. For a minor, the day must be a holiday by the
     * server flag, the configured dates or the configured weekdays, and the hour must be 20. A
     * holiday at 20:30 passes, while a holiday at 21:00 or an ordinary day at 20:30 fails. The
     * hour is read in the device's default time zone.
     */
    protected boolean isOnPlayTime()
    {
        if (this.identityInfo != null && this.identityInfo.getAge() < 18)
        {
            if (this.currentServerTimeMillis == 0)
            {
                return false;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.currentServerTimeMillis);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // minors may only play during the 20 o'clock hour of a holiday
            return (isHolidayByServer() || ULIdCheckTool.isHoliday(this.idCheckConfig.getHolidays(), this.currentServerTimeMillis) || ULIdCheckTool.isWeekHoliday(this.idCheckConfig.getWeekHolidays(), this.currentServerTimeMillis)) && hour == TIME_POINT;
        }
        return true;
    }

    /**
     * Gives the minutes left in the 20 o'clock hour: 60 at 20:00 and 1 at 20:59. Any other hour,
     * or an unknown time, gives 0. It does not look at the holiday or the age.
     */
    protected int getRemainTime()
    {
        if (this.currentServerTimeMillis == 0)
        {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.currentServerTimeMillis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        if (hour == TIME_POINT)
        {
            return 60 - minute;
        }
        return 0;
    }

    /**
     * Consults only the configured holiday dates, not the server flag or the weekday list.
     */
    protected boolean isHoliday()
    {
        return ULIdCheckTool.isHoliday(getInstance().getIdCheckConfig().getHolidays(), getInstance().getCurrentServerTimeMillis());
    }

    /**
     * The price is passed on only when init succeeded and payment is enabled; otherwise it is just
     * logged.
     */
    public void onPaySuccess(int price)
    {
        if (this.isInit)
        {
            if (getIdCheckConfig().isPayEnabled())
            {
                ULConsumptionCheck.getInstance().onPaySuccess(price);
            }
            else
            {
                IdCheckLog.e(TAG, "payment is disabled");
            }
        }
        else
        {
            IdCheckLog.e(TAG, "call init() first");
        }
    }

    /**
     * Before init this returns false, so the payment is blocked. With payment disabled it returns
     * true. Otherwise ULConsumptionCheck decides.
     */
    public boolean checkPayLimit(int desiredPrice)
    {
        if (!this.isInit)
        {
            IdCheckLog.e(TAG, "call init() first");
            return false;
        }
        else if (getIdCheckConfig().isPayEnabled())
        {
            return ULConsumptionCheck.getInstance().checkPayLimit(desiredPrice);
        }
        else
        {
            IdCheckLog.e(TAG, "payment is disabled");
            return true;
        }
    }

    public void onGameOffline()
    {
        if (this.isInit)
        {
            ULOfficialAuthentication.report(0, new ULOfficialAuthentication.CallBack()
            {
                public void onResult(ULOfficialAuthentication.Result result)
                {
                    IdCheckLog.i(ULIdCheckManager.TAG, "数据上报结果:" + result);
                }
            });
        }
        else
        {
            IdCheckLog.e(TAG, "call init() first");
        }
    }

    public Activity getActivity()
    {
        return this.mActivity;
    }

    /**
     * A null listener is ignored. A listener already registered is added again.
     */
    public void registerIdentityCheckListener(ULIdCheckListener l)
    {
        if (l != null)
        {
            this.checkListenerList.add(l);
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice stays
     * registered once.
     */
    public void unregisterIdentityCheckListener(ULIdCheckListener l)
    {
        if (this.checkListenerList.contains(l))
        {
            this.checkListenerList.remove(l);
        }
    }

    /**
     * Listeners receive only the age, not the identity itself.
     */
    private void callIdentityCheckListenerSuccess(IdentityInfo identityInfo)
    {
        for (ULIdCheckListener l : this.checkListenerList)
        {
            l.onSuccess(identityInfo.getAge());
        }
    }

    private void callIdentityCheckListenerCancel(boolean hasToExit)
    {
        for (ULIdCheckListener l : this.checkListenerList)
        {
            l.onCancel(hasToExit);
        }
    }

    private void callIdentityCheckListenerFailed(String errorMsg)
    {
        for (ULIdCheckListener l : this.checkListenerList)
        {
            l.onFailed(errorMsg);
        }
    }

    private void callIdentityCheckListenerAntiExit()
    {
        for (ULIdCheckListener l : this.checkListenerList)
        {
            l.onAntiExit();
        }
    }

    /**
     * With no watcher installed the answer is false, so the clock keeps running.
     */
    private boolean callTimeRunBeforeTimeIncreased()
    {
        if (this.timeRunListener != null)
        {
            return this.timeRunListener.beforeTimeIncreased();
        }
        return false;
    }

    private void callTimeRunAfterTimeIncreased()
    {
        if (this.timeRunListener != null)
        {
            this.timeRunListener.afterTimeIncreased();
        }
    }

    /**
     * Does nothing when the dialog has never been built.
     */
    public void dismissIdentityDialog()
    {
        if (this.identityDialog != null)
        {
            this.identityDialog.dismiss();
        }
    }

    protected void setHolidayByServer(boolean isHolidayByServer)
    {
        this.isHolidayByServer = isHolidayByServer;
    }

    protected boolean isHolidayByServer()
    {
        return this.isHolidayByServer;
    }

    public ULIdCheckConfig getIdCheckConfig()
    {
        return this.idCheckConfig;
    }

    protected long getCurrentServerTimeMillis()
    {
        return this.currentServerTimeMillis;
    }

    public static boolean isDebug()
    {
        return debug;
    }

    public static void setDebug(boolean debug)
    {
        ULIdCheckManager.debug = debug;
    }

    public static String getSdkVersion()
    {
        return SDK_VERSION;
    }

    /**
     * The callbacks carry this information. onSuccess receives the age. onCancel's flag is true
     * when the game exits right after. onFailed gets the result text. onAntiExit runs just before
     * a forced exit from the forbidden-time or play-time-end notice.
     */
    public interface ULIdCheckListener
    {
        void onAntiExit();

        void onCancel(boolean hasToExit);

        void onFailed(String errorMsg);

        void onSuccess(int age);
    }

    /**
     * beforeTimeIncreased returning true stops the clock for good. afterTimeIncreased runs after
     * each 1000 ms step.
     */
    public interface TimeRunListener
    {
        void afterTimeIncreased();

        boolean beforeTimeIncreased();
    }

    /**
     * The age is computed once, at construction, from the number and the server time.
     * getIdentityType maps it to 0 for unknown (negative), 1 for under 18 and 2 for adults. The
     * no-argument constructor gives age -1, which is type 0.
     */
    public static class IdentityInfo
    {
        private String identityNumber;
        private String name;
        private int age;

        public IdentityInfo()
        {
            this.identityNumber = "";
            this.name = "";
            this.age = -1;
        }

        public IdentityInfo(String identityNumber, String name)
        {
            this.identityNumber = identityNumber;
            this.name = name;
            this.age = parseAge(identityNumber);
        }

        public int getIdentityType()
        {
            if (this.age < 0)
            {
                return 0;
            }
            if (this.age < 18)
            {
                return 1;
            }
            return 2;
        }

        public String getName()
        {
            return this.name;
        }

        public String getIdentityNumber()
        {
            return this.identityNumber;
        }

        /**
         * A null or empty number gives -1. Otherwise the characters at indexes 6 to 13 are read as
         * year, month and day, so a shorter or non-numeric string throws. checkIdentity builds an
         * IdentityInfo only after checkIdentityLegality passes. A birth date later than now gives
         * 0.
         */
        public static int parseAge(String identityNumber)
        {
            if (identityNumber == null || "".equals(identityNumber))
            {
                return -1;
            }
            // birth date is stored as yyyyMMdd starting at index 6
            int year = Integer.parseInt(identityNumber.substring(6, 10));
            int month = Integer.parseInt(identityNumber.substring(10, 12));
            int day = Integer.parseInt(identityNumber.substring(12, 14));
            Calendar dateOfBirth = Calendar.getInstance();
            // Calendar months are zero-based, hence the minus 1.
            dateOfBirth.set(year, month - 1, day);
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(ULIdCheckManager.getInstance().getCurrentServerTimeMillis());
            if (now.before(dateOfBirth))
            {
                return 0;
            }
            int yearNow = now.get(Calendar.YEAR);
            int monthNow = now.get(Calendar.MONTH) + 1;
            int dayOfMonthNow = now.get(Calendar.DAY_OF_MONTH) - day;
            // For example, take someone born on day 15 of month 6 in year Y, with now in year
            // Y+16. This start is 15. In month 5 the result stays 15, and on month 6 day 14 the
            // day difference is -1, so it also stays 15. On day 15 or later in month 6, or in
            // month 7, the result is 16.
            int age = (yearNow - year) - 1;
            if (monthNow - month < 0)
            {
                return age;
            }
            if (monthNow - month != 0)
            {
                return age + 1;
            }
            if (dayOfMonthNow >= 0)
            {
                return age + 1;
            }
            return age;
        }

        public int getAge()
        {
            return this.age;
        }

        public String toString()
        {
            return "identityNumber=" + getIdentityNumber() + ";name=" + getName() + ";age=" + getAge() + ";identityType=" + getIdentityType() + ".";
        }
    }
}
