/*
 * Maps two-letter language codes to Locale objects and applies them to the app's Resources
 * configuration. getLocaleByLanguage is the single mapping shared by changeAppLanguage and
 * updateResources. changeLanguageType applies an already-built Locale, and getLanguageType reads
 * the current one back. getLanguageTitle turns the same codes into display names from string
 * resources. getLanguageType and changeLanguageType read resources from
 * MainApplication.getContext(), not from the context passed in.
 */
package com.valbenia.minikeeper.utils;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.valbenia.minikeeper.MainApplication;
import com.valbenia.minikeeper.R;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * 语言工具类  可在全局入口类中调用changeAppLanguage(xxx)方法改变语言
 */

public class LanguageUtil {
    /**
     * 改变app语言
     *
     * @param lang 需要改变的语言类型
     */

    public static void changeAppLanguage(Context context, String lang) {
        // 本地语言设置
        if (TextUtils.isEmpty(lang)) {
            // TextUtils.isEmpty treats both null and "" as empty, and in either case the
            // configuration is left unchanged.
            return;
        }
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = getLocaleByLanguage(lang);
        configuration.setLocale(locale);
        DisplayMetrics dm = resources.getDisplayMetrics();
        // On API 24 and above, the locale is set on the Configuration instance obtained from
        // Resources and updateConfiguration is not called. Below 24, the public locale field is
        // also assigned and the resources are updated.
        if (Build.VERSION.SDK_INT >= 24) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, dm);
        }


    }

    /**
     * lang must be non-null, because equals is called on it. Any code not listed, such as "xx",
     * falls through to English.
     */
    public static Locale getLocaleByLanguage(String lang) {
        //默认英语
        Locale myLocale = Locale.ENGLISH;
        if (lang.equals("en"))
            myLocale = Locale.ENGLISH;
        else if (lang.equals("de")) {
            myLocale = Locale.GERMAN;
        } else if (lang.equals("fr")) {
            myLocale = Locale.FRENCH;
        } else if (lang.equals("es")) {//西班牙语
            // Spanish, Portuguese, Russian and Greek have no Locale constant, so they are built
            // from the code. forLanguageTag exists from API 21, and older devices use the Locale
            // constructor instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                myLocale = Locale.forLanguageTag(lang);
            } else {
                myLocale = new Locale(lang);
            }
        } else if (lang.equals("it")) {
            myLocale = Locale.ITALIAN;
        } else if (lang.equals("pt")) {//葡萄牙语
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                myLocale = Locale.forLanguageTag(lang);
            } else {
                myLocale = new Locale(lang);
            }
        } else if (lang.equals("ru")) {//俄语
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                myLocale = Locale.forLanguageTag(lang);
            } else {
                myLocale = new Locale(lang);
            }
        } else if (lang.equals("ja")) {
            myLocale = Locale.JAPANESE;
        } else if (lang.equals("zh")) {
            myLocale = Locale.CHINESE;
        } else if (lang.equals("el")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                myLocale = Locale.forLanguageTag(lang);
            } else {
                myLocale = new Locale(lang);
            }
        }
        return myLocale;
    }

    public static void updateResources(Context context, String language) {
        Locale locale = getLocaleByLanguage(language);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();

        config.setLocale(locale);
        // For an Application, reflection replaces ContextWrapper's mBase with a context created
        // for the new configuration, so lookups through the application use the chosen locale.
        if (context instanceof Application) {
            Application application = (Application) context;
            Context newContext = application.createConfigurationContext(config);
            try {
                Field field = ContextWrapper.class.getDeclaredField("mBase");
                field.setAccessible(true);
                field.set(application, newContext);
            } catch (Exception e) {
                // If the reflection fails, the stack trace is printed and the updateConfiguration
                // call below still applies the locale.
                e.printStackTrace();
            }
        }
        res.updateConfiguration(config, dm);
    }

    /**
     * 拿到不同国家语言代码后，返回当前app设置语言对应的语言名称
     */
    public static String getLanguageTitle(String language) {
        // A null code throws NullPointerException from the string switch. The cases match the
        // codes accepted by getLocaleByLanguage, and any other code yields an empty string.
        switch (language) {
            case "en":
                return MainApplication.getContext().getString(R.string.app_setting_language_English);//语言设置-英文
            case "zh":
                return MainApplication.getContext().getString(R.string.app_setting_language_Chinese);//语言设置-中文
            case "de":
                return MainApplication.getContext().getString(R.string.app_setting_language_German);//语言设置-德语
            case "fr":
                return MainApplication.getContext().getString(R.string.app_setting_language_French);//语言设置-法语
            case "es":
                return MainApplication.getContext().getString(R.string.app_setting_language_Spanish);//语言设置-西班牙语
            case "pt":
                return MainApplication.getContext().getString(R.string.app_setting_language_Portuguese);//语言设置-葡萄牙语
            case "ru":
                return MainApplication.getContext().getString(R.string.app_setting_language_Russian);//语言设置-俄语
            case "ja":
                return MainApplication.getContext().getString(R.string.app_setting_language_Japanese);//语言设置-日语
            case "el":
                return MainApplication.getContext().getString(R.string.app_setting_language_Greek);//语言设置-希腊语
            case "it":
                return MainApplication.getContext().getString(R.string.app_setting_language_Italian);//语言设置-意大利语
            default:
                return "";//不应该走到这个分支
        }
    }

    /**
     * 获取当前配置的locale
     */
    public static Locale getLanguageType(Context context) {
        Resources res = MainApplication.getContext().getResources();
        Configuration config = res.getConfiguration();
        Locale locale;
        // From API 24 a configuration holds a list of locales, and the first entry is the one in
        // use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = config.getLocales().get(0);
        } else {
            locale = config.locale;
        }
        return locale;

    }

    public static void changeLanguageType(Context context, Locale l) {
        Resources resources = MainApplication.getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // 应用用户选择语言
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // As in changeAppLanguage, on API 24 and above the locale is set on the existing
            // Configuration object without calling updateConfiguration.
            config.setLocale(l);
        } else {
            config.locale = l;
            resources.updateConfiguration(config, dm);
        }

    }
}
