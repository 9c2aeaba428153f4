package com.snail.mobilesdk.helper.selectlanguage;

/**
 * 选择语言对话框的回调
 */
public interface SelectResultCallback {
    /**
     * @param language 选中的语言（translation.json 的 lang），失败时为 ""
     */
    void dealSelectLanguage(String language);
}
