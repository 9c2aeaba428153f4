/*
 * Plain data holder for one language: a game-side value plus a nested set of texts for the dialog.
 * LanguageMyAdapter calls getDetailBean().getDisplayValue() for each grid cell, so every bean
 * shown there needs its detail bean set first.
 */
package com.snail.mobilesdk.helper.selectlanguage;

/**
 * translation.json 中的一种语言
 */
public class LanguageBean {

    // lang 值，如 en、zh_CN
    private String gameValue;
    // select_lang 节点的显示文字
    private LanguageDetailBean detailBean;

    public String getGameValue() {
        return gameValue;
    }

    public void setGameValue(String gameValue) {
        this.gameValue = gameValue;
    }

    public LanguageDetailBean getDetailBean() {
        return detailBean;
    }

    public void setDetailBean(LanguageDetailBean detailBean) {
        this.detailBean = detailBean;
    }

    /**
     * 选择语言对话框用到的文字
     */
    public static class LanguageDetailBean {
        /**
         * This is the text LanguageMyAdapter shows for the language in its grid cell.
         */
        private String displayValue;
        private String displayTitle;
        private String displayContent;
        private String displayConfirm;
        private String displayCancel;

        public String getDisplayValue() {
            return displayValue;
        }

        public void setDisplayValue(String displayValue) {
            this.displayValue = displayValue;
        }

        public String getDisplayTitle() {
            return displayTitle;
        }

        public void setDisplayTitle(String displayTitle) {
            this.displayTitle = displayTitle;
        }

        public String getDisplayContent() {
            return displayContent;
        }

        public void setDisplayContent(String displayContent) {
            this.displayContent = displayContent;
        }

        public String getDisplayConfirm() {
            return displayConfirm;
        }

        public void setDisplayConfirm(String displayConfirm) {
            this.displayConfirm = displayConfirm;
        }

        public String getDisplayCancel() {
            return displayCancel;
        }

        public void setDisplayCancel(String displayCancel) {
            this.displayCancel = displayCancel;
        }
    }
}
