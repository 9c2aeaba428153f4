/*
 * Shows a full-screen grid of languages read from the translation.json asset and reports the
 * user's pick through SelectResultCallback. showSelectLanguageDialog loads the file into
 * CommonUtil.translationJson, getLanguageBeanList parses that into LanguageBean entries, and
 * setupDialog builds the view titled in the stored, system or English language. Tapping a grid
 * item opens a confirm dialog in that item's language; confirming saves its code with ShareUtil
 * under CommonUtil.SELECTED_LANGUAGE and passes it to the callback. When the file or its list
 * cannot be read, no dialog appears and the callback receives an empty string.
 */
package com.snail.mobilesdk.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.core.util.FileUtil;
import com.snail.mobilesdk.core.util.ShareUtil;
import com.snail.mobilesdk.helper.selectlanguage.LanguageBean;
import com.snail.mobilesdk.helper.selectlanguage.LanguageMyAdapter;
import com.snail.mobilesdk.helper.selectlanguage.SelectResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only currentBean is kept here between calls, and it is reset each time the dialog is built; the
 * parsed JSON lives in CommonUtil.translationJson.
 */
class SelectLanguageUtil {

    private static final String TAG = "SelectLanguageUtil";
    /**
     * The bean of the language shown in the title; set anew each time the dialog is built.
     */
    private static LanguageBean currentBean;

    /**
     * context must be an Activity, because setupDialog casts it for setOwnerActivity.
     */
    static void showSelectLanguageDialog(final Context context,
                                         boolean isCancellable, final SelectResultCallback callback) {
        // 读取翻译文件内容
        CommonUtil.translationJson = FileUtil.readFromAssets("translation.json");
        // The file content stays in CommonUtil.translationJson, which getLanguageBeanList reads
        // instead of taking a parameter.
        if (CommonUtil.translationJson != null) {
            setupDialog(context, isCancellable, callback);
        } else {
            LogUtil.w(TAG, "read json translation file failed.");
            // The callback still fires, with an empty string, when the asset cannot be read.
            callback.dealSelectLanguage("");
        }
    }

    private static void setupDialog(final Context context,
                                    final boolean isCancellable, final SelectResultCallback callback) {
        final List<LanguageBean> languageBeanList = getLanguageBeanList();
        // null means the JSON failed to parse and an empty array gives an empty list; both end in
        // an empty-string callback and no dialog.
        if (languageBeanList == null || languageBeanList.size() == 0) {
            callback.dealSelectLanguage("");
        } else {
            // 语言配置不为空
            // 根据已存储中选过的语言，默认选中
            String selectLanguage = CommonUtil.getSelectedLanguage();
            // An empty stored value means no language was chosen before, so the system language is
            // used.
            if ("".equals(selectLanguage)) {
                // 没有选过语言，根据系统已设置的用户语言选中
                selectLanguage = CommonUtil.getSystemLanguage();
                // Only Chinese is widened to language_country, e.g. "zh_CN" or "zh_TW", to match
                // an entry's lang value; other languages stay bare, such as "en".
                if (selectLanguage.equals("zh")) {
                    selectLanguage = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                }
            }
            LanguageBean englishBean = null;
            currentBean = null;
            // One pass finds both the entry matching selectLanguage and the "en" entry; with
            // duplicate lang values the last one wins.
            for (LanguageBean tmpBean : languageBeanList) {
                if (tmpBean.getGameValue().equals("en")) {
                    englishBean = tmpBean;
                }
                if (tmpBean.getGameValue().equals(selectLanguage)) {
                    currentBean = tmpBean;
                }
            }
            // Falls back to English; with no "en" entry either, currentBean stays null and the
            // title comes from string resources.
            if (currentBean == null) {
                currentBean = englishBean;
            }

            // Dialog 背景
            LinearLayout laParent = new LinearLayout(context);
            LinearLayout.LayoutParams laParentParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            laParent.setLayoutParams(laParentParams);
            laParent.setOrientation(LinearLayout.VERTICAL);
            // Background and title drawables are looked up by name, so renaming them in resources
            // breaks these lookups.
            laParent.setBackgroundResource(CommonUtil.getResId("language_bg", "drawable")); // 背景

            // 标题
            final TextView titleText = new TextView(context);
            LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            titleTextParams.gravity = Gravity.CENTER;
            // Margins and spacings in this layout are raw pixels, not dp, so they look smaller on
            // denser screens.
            titleTextParams.setMargins(0, 10, 0, 0);
            titleText.setLayoutParams(titleTextParams);
            titleText.setGravity(Gravity.CENTER);
            titleText.setTextSize(22);
            titleText.setTextColor(Color.parseColor("#3EEDE7"));
            titleText.setBackgroundResource(CommonUtil.getResId("language_title", "drawable"));
            if (currentBean != null) {
                titleText.setText(currentBean.getDetailBean().getDisplayTitle());
            } else {
                // 根据资源文件取
                titleText.setText(CommonUtil.getString("select_lang", "title"));
            }

            laParent.addView(titleText);

            // content
            final GridView contentGridView = new GridView(context);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            contentParams.setMargins(40, 40, 40, 0);
            contentGridView.setLayoutParams(contentParams);
            // Portrait gets 2 columns; landscape and any other value get 3.
            final int orientation = DeviceInfo.getScreenOrientation();
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    contentGridView.setNumColumns(2);
                    break;
                default:
                    contentGridView.setNumColumns(3);
                    break;
            }
            contentGridView.setVerticalScrollBarEnabled(false);
            contentGridView.setFadingEdgeLength(0);
            contentGridView.setVerticalSpacing(150);// 垂直间隔
            contentGridView.setHorizontalSpacing(100);// 水平间隔
            contentGridView.setGravity(Gravity.CENTER);
            // Columns stretch to share the width left after the 100-pixel horizontal gaps.
            contentGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);// 拉伸列宽以填满GridView
            // 语言列表内容
            final LanguageMyAdapter contentGridViewAdapter = new LanguageMyAdapter(
                    context, languageBeanList);
            contentGridView.setAdapter(contentGridViewAdapter);

            // 添加：标题+内容
            laParent.addView(contentGridView);
            // The cast throws ClassCastException unless context is an Activity.
            final Dialog selectDialog = new Dialog(context, android.R.style.Theme);
            selectDialog.setOwnerActivity((Activity) context);
            selectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示标题栏
            selectDialog.setContentView(laParent);
            // When cancellable, leaving the dialog with back closes it without calling the
            // callback.
            selectDialog.setCancelable(isCancellable);
            selectDialog.show();

            contentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        final int position, long id) {
                    // position is used as an index into languageBeanList, the same list handed to
                    // the adapter.
                    final LanguageBean chooseLanguage = languageBeanList
                            .get(position);
                    final AlertDialog.Builder aBuilder = new AlertDialog.Builder(
                            context);
                    // The confirm dialog uses the tapped language's own strings, not the current
                    // title language.
                    aBuilder.setMessage(chooseLanguage.getDetailBean().getDisplayContent());
                    aBuilder.setPositiveButton(chooseLanguage.getDetailBean().getDisplayConfirm(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes both dialogs before saving the lang code and notifying the
                            // callback with it.
                            dialog.dismiss();
                            selectDialog.dismiss();
                            ShareUtil.save(CommonUtil.SELECTED_LANGUAGE, chooseLanguage.getGameValue());
                            callback.dealSelectLanguage(chooseLanguage.getGameValue());
                        }
                    });
                    aBuilder.setNegativeButton(chooseLanguage.getDetailBean().getDisplayCancel(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes only the confirm dialog, leaving the grid open for
                            // another pick.
                            dialog.dismiss();
                        }
                    });
                    aBuilder.create().show();
                }
            });

        }
    }


    /**
     * Expects an array of objects, each with a "lang" string and a "select_lang" object holding
     * content, title, message, confirm and cancel.
     */
    private static List<LanguageBean> getLanguageBeanList() {
        try {
            List<LanguageBean> languageBeanList = new ArrayList<>();

            // A missing key or malformed entry anywhere throws JSONException, which drops the
            // whole list and returns null instead of skipping that entry.
            JSONArray result = new JSONArray(CommonUtil.translationJson);

            for (int i = 0; i < result.length(); i++) {
                JSONObject resultBean = (JSONObject) result.get(i);
                LanguageBean languageBean = new LanguageBean();

                languageBean.setGameValue(resultBean.getString("lang"));

                LanguageBean.LanguageDetailBean languageDetailBean = new LanguageBean.LanguageDetailBean();
                JSONObject selectLangJson = resultBean.getJSONObject("select_lang");
                // JSON keys map to differently named fields: "content" to displayValue and
                // "message" to displayContent, which is the confirm dialog's text.
                languageDetailBean.setDisplayValue(selectLangJson.getString("content"));
                languageDetailBean.setDisplayTitle(selectLangJson.getString("title"));
                languageDetailBean.setDisplayContent(selectLangJson.getString("message"));
                languageDetailBean.setDisplayConfirm(selectLangJson.getString("confirm"));
                languageDetailBean.setDisplayCancel(selectLangJson.getString("cancel"));
                languageBean.setDetailBean(languageDetailBean);

                // Entries keep the array order, which sets their grid order.
                languageBeanList.add(languageBean);
            }
            return languageBeanList;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


}
