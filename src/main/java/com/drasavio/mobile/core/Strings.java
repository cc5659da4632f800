/*
 * Holds a fixed text table in two languages, Persian and English, and returns display strings by
 * key. A static initializer fills two maps once, when the class loads. After that, get uses the
 * English map only when Prefs.language() returns exactly "en", and the Persian map otherwise. It
 * reads the preference again on every call, so a language change shows up on the next lookup. A
 * key missing from the chosen map comes back unchanged as its own text, rtl uses the same language
 * test, and error turns server error codes into "errors."-prefixed keys with a generic fallback.
 */
package com.drasavio.mobile.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The class is final and its constructor is private, so it serves only static lookups and is never
 * instantiated.
 */
public final class Strings {
    /**
     * Persian table, used for every language value except "en", including null, because
     * "en".equals(null) is false.
     */
    private static final Map<String,String> FA = new HashMap<>();
    /**
     * English table, chosen only by an exact, case-sensitive match on "en"; a value like "EN" or
     * "en-US" still gets Persian.
     */
    private static final Map<String,String> EN = new HashMap<>();
    static {
        // Persian entries begin here. Keys use dotted groups such as "errors.", "support." and
        // "nav.". A key written twice keeps only its last value, because HashMap.put overwrites.
        fa("brand","DrasaVio"); fa("online","آنلاین"); fa("offline","آفلاین"); fa("server","آدرس سرور"); fa("remote","شناسه مقصد"); fa("connect","اتصال");
        fa("apply","ذخیره و اتصال"); fa("password","رمز عبور"); fa("pending","در انتظار تأیید مقصد."); fa("connected","متصل شد."); fa("end","پایان نشست"); fa("keyboard","کیبورد");
        fa("waiting","در انتظار تصویر ویندوز."); fa("controlOff","کنترل روی ویندوز خاموش است."); fa("theme","پوسته"); fa("theme.system","سیستم"); fa("theme.light","روشن"); fa("theme.dark","تیره");
        // error() reaches these "errors." keys by prefixing a code, so the code "self" resolves to
        // "errors.self" here. A new server code needs a matching "errors." key in the active
        // language's table, or it shows the generic text.
        fa("errors.generic","درخواست انجام نشد."); fa("errors.connectionFailed","اتصال به سرور برقرار نشد."); fa("errors.deviceNotFound","این شناسه پیدا نشد."); fa("errors.self","اتصال به شناسه خود دستگاه ممکن نیست.");
        fa("errors.invalidPassword","رمز عبور نادرست است."); fa("errors.rateLimited","تلاش‌های زیاد. کمی بعد دوباره امتحان کنید."); fa("errors.requestRejected","درخواست رد شد."); fa("errors.notAllowed","این نشست اجازه مشاهده یا کنترل ندارد."); fa("errors.passwordRequired","رمز عبور لازم است."); fa("errors.customerName","نام مشتری را وارد کنید."); fa("errors.invalidServer","آدرس سرور معتبر نیست. مثال: https://desk.example.com");
        // The support texts name the support provider and the rate-board feature; they are plain
        // display copy and no code reads them.
        fa("support.title","فعال‌سازی پشتیبانی تابلو نرخ"); fa("support.lead","با فعال‌سازی این گزینه، پشتیبانی نکسا می‌تواند برای رفع مشکلات تابلو نرخ از راه دور به این دستگاه متصل شود.");
        fa("support.enable","فعال‌سازی پشتیبانی"); fa("support.customer","نام مشتری"); fa("support.later","فعلاً نه"); fa("support.settings","دسترسی پشتیبانی"); fa("support.on","فعال");
        fa("support.off","غیرفعال"); fa("support.disable","خاموش کردن دسترسی پشتیبانی"); fa("support.screen","اجازه مشاهده صفحه"); fa("support.accessibility","اجازه کنترل");
        fa("support.device","شناسه دستگاه"); fa("support.notification","پشتیبانی تابلو نرخ"); fa("support.permissions","دو مجوز لازم است: دیدن صفحه و کنترل. هر کدام یک صفحه رسمی اندروید است.");
        // The "permit." texts walk the user through two permission steps, screen viewing first and
        // control second, matching the order given in "permit.missing".
        fa("permit.missing","این دو کار را به ترتیب انجام دهید."); fa("permit.ready","مجوزها کامل است. پشتیبانی می‌تواند وصل شود."); fa("permit.screenHelp","دیدن صفحه: اندروید می‌پرسد. دکمه «شروع» را بزنید.");
        // The "\n\n" inside the dialog texts produces a blank line between the two paragraphs
        // wherever the string is displayed.
        fa("permit.controlHelp","کنترل: در فهرست، DrasaVio را پیدا کنید و روشن کنید."); fa("permit.screenDialog","صفحه اندروید باز می‌شود.\n\nفقط دکمه شروع را بزنید، بعد به برنامه برگردید."); fa("permit.controlDialog","تنظیمات اندروید باز می‌شود.\n\nDrasaVio را در فهرست پیدا کنید و کلیدش را روشن کنید، بعد برگردید."); fa("permit.continue","ادامه"); fa("permit.later","بعداً");
        fa("support.screenOn","مشاهده صفحه: فعال"); fa("support.screenOff","مشاهده صفحه: غیرفعال"); fa("support.controlOn","کنترل: فعال"); fa("support.controlOff","کنترل: غیرفعال");
        fa("nav.home","خانه"); fa("nav.connect","اتصال به دستگاه"); fa("nav.devices","دستگاه‌های من"); fa("nav.history","تاریخچه اتصال‌ها"); fa("nav.files","انتقال فایل"); fa("nav.settings","تنظیمات"); fa("nav.about","درباره DrasaVio");
        fa("home.id","شناسه دستگاه"); fa("home.copy","کپی"); fa("home.copied","شناسه کپی شد."); fa("home.recent","دستگاه‌های اخیر"); fa("home.recentEmpty","هنوز از این دستگاه به جایی وصل نشده‌اید.");
        fa("devices.lead","شناسه‌هایی که از همین دستگاه وصل شده‌اند."); fa("devices.empty","دستگاه ذخیره‌شده‌ای نیست."); fa("history.lead","نتیجه اتصال‌های همین برنامه."); fa("history.empty","هنوز اتصالی ثبت نشده است.");
        // "files.needSession" and "files.ready" describe the file-transfer states before and after
        // an authorized connection exists.
        fa("files.open","انتقال فایل"); fa("files.needSession","برای انتقال فایل، ابتدا یک اتصال مجاز برقرار کنید."); fa("files.ready","اتصال فایل آماده است. ارسال و دریافت این نشست را قطع نمی‌کند.");
        fa("files.send","ارسال فایل"); fa("files.receive","دریافت فایل"); fa("files.pause","توقف"); fa("files.resume","ادامه"); fa("files.cancel","لغو"); fa("files.close","بستن"); fa("files.accept","قبول"); fa("files.confirmTitle","دریافت فایل"); fa("files.saved","ذخیره شد در Download/DrasaVio:"); fa("files.sent","ارسال کامل شد."); fa("files.failed","انتقال فایل انجام نشد.");
        fa("settings.display","حالت نمایش"); fa("settings.displayLead","حالت تلویزیون برای اندروید باکس و تلویزیون است: اندازه‌ها برای دیدن از فاصله تنظیم می‌شوند و با ریموت کار می‌کند."); fa("display.auto","خودکار"); fa("display.tv","تلویزیون"); fa("display.phone","موبایل");
        // The "about.version" value ends with a space, so text concatenated after it stays
        // separated, as in "نسخه " followed by the version.
        fa("settings.language","زبان"); fa("settings.startup","اجرای خودکار برنامه"); fa("settings.startupLead","بعد از روشن شدن Android Box، اگر پشتیبانی فعال باشد DrasaVio باز می‌شود."); fa("settings.permissions","مجوزهای دستگاه"); fa("settings.permissionsLead","هر دکمه یک صفحه اندروید باز می‌کند. راهنمای کوتاه را بخوانید و همان را انجام دهید."); fa("about.lead","DrasaVio برای اتصال به دستگاه ویندوز و پشتیبانی تابلو نرخ است."); fa("about.version","نسخه ");
        // English entries begin here and use the same keys as the Persian block. get never falls
        // back from one map to the other, so a key added to only one table shows as the raw key in
        // the other language.
        en("brand","DrasaVio"); en("online","Online"); en("offline","Offline"); en("server","Server address"); en("remote","Remote Address"); en("connect","Connect");
        en("apply","Save and connect"); en("password","Password"); en("pending","Waiting for the destination to accept."); en("connected","Connected."); en("end","End session"); en("keyboard","Keyboard");
        en("waiting","Waiting for the Windows screen."); en("controlOff","Remote control is off on Windows."); en("theme","Theme"); en("theme.system","System"); en("theme.light","Light"); en("theme.dark","Dark");
        // The English "errors." keys must use the same suffixes as the Persian ones, because
        // error() builds the key once and looks it up only in the active map.
        en("errors.generic","The request could not be completed."); en("errors.connectionFailed","Could not reach the server."); en("errors.deviceNotFound","That device id was not found.");
        en("errors.self","A device cannot connect to itself."); en("errors.invalidPassword","The password is wrong."); en("errors.rateLimited","Too many attempts. Try again later.");
        en("errors.requestRejected","The request was rejected."); en("errors.notAllowed","This session cannot view or control the computer."); en("errors.passwordRequired","A password is required."); en("errors.customerName","Enter the customer name."); en("errors.invalidServer","The server address is not valid. Example: https://desk.example.com");
        en("support.title","Enable rate-board support"); en("support.lead","When this is on, Nexa support can connect to this device remotely to fix rate-board problems."); en("support.enable","Enable support"); en("support.customer","Customer name"); en("support.later","Not now");
        en("support.settings","Support access"); en("support.on","On"); en("support.off","Off"); en("support.disable","Turn off support access"); en("support.screen","Allow screen viewing");
        en("support.accessibility","Allow control"); en("support.device","Device ID"); en("support.notification","Rate-board support"); en("support.permissions","Two permissions are needed: screen viewing and control. Each one opens an Android screen.");
        en("permit.missing","Do these two steps in order."); en("permit.ready","Permissions are complete. Support can connect."); en("permit.screenHelp","Screen: Android will ask. Tap Start."); en("permit.controlHelp","Control: find DrasaVio in the list and turn it on.");
        en("permit.screenDialog","Android will open a prompt.\n\nTap Start, then come back to the app."); en("permit.controlDialog","Android settings will open.\n\nFind DrasaVio, turn it on, then come back."); en("permit.continue","Continue"); en("permit.later","Later");
        // The paired On/Off keys let callers pick a status line by a boolean and prefix
        // ("support.screenOn" or "support.screenOff") rather than formatting text.
        en("support.screenOn","Screen viewing: on"); en("support.screenOff","Screen viewing: off"); en("support.controlOn","Control: on"); en("support.controlOff","Control: off");
        en("nav.home","Home"); en("nav.connect","Connect"); en("nav.devices","My devices"); en("nav.history","Connection history"); en("nav.files","File transfer"); en("nav.settings","Settings"); en("nav.about","About DrasaVio");
        en("home.id","Device ID"); en("home.copy","Copy"); en("home.copied","Device ID copied."); en("home.recent","Recent devices"); en("home.recentEmpty","This device has not connected anywhere yet.");
        en("devices.lead","Addresses this device has connected to."); en("devices.empty","No saved device."); en("history.lead","Connection results from this app."); en("history.empty","No connection has been recorded yet.");
        en("files.open","File transfer"); en("files.needSession","Open an authorized connection before transferring files."); en("files.ready","File transfer is ready and does not end this session.");
        en("files.send","Send files"); en("files.receive","Receive files"); en("files.pause","Pause"); en("files.resume","Resume"); en("files.cancel","Cancel"); en("files.close","Close"); en("files.accept","Accept"); en("files.confirmTitle","Receive files"); en("files.saved","Saved to Download/DrasaVio:"); en("files.sent","Transfer complete."); en("files.failed","The file transfer failed.");
        // The "settings.", "display." and "about." entries close the English table; the Persian
        // block above holds the same keys.
        en("settings.display","Display mode"); en("settings.displayLead","TV mode is for Android boxes and TVs: sizes are tuned for viewing from a distance and the remote control works."); en("display.auto","Automatic"); en("display.tv","TV"); en("display.phone","Phone"); en("settings.language","Language"); en("settings.startup","Start automatically"); en("settings.startupLead","After the Android Box boots, DrasaVio opens when support access is on."); en("settings.permissions","Device permissions"); en("settings.permissionsLead","Each button opens an Android screen. Read the short hint, then do that one step."); en("about.lead","DrasaVio connects to a Windows device and supports rate boards."); en("about.version","Version ");
    }
    /**
     * These two helpers are the only writers to the maps, and only the static block calls them, so
     * the tables do not change after class initialization.
     */
    private static void fa(String k,String v){FA.put(k,v);} private static void en(String k,String v){EN.put(k,v);}
    /**
     * get returns the stored value, or the key itself when that value is null. With language "fa",
     * "nav.home" returns the Persian text, and "nav.unknown" returns "nav.unknown". error depends
     * on that echo, treating a result equal to "errors."+code as missing, so error("timeout")
     * yields the generic text. The untrimmed code is used in the key, so error(" self ") looks up
     * "errors. self ", finds nothing and also falls back. rtl is true for every language except
     * exactly "en".
     */
    private Strings(){} public static boolean rtl(){return !"en".equals(Prefs.language());} public static String get(String key){String v=("en".equals(Prefs.language())?EN:FA).get(key);return v==null?key:v;}
    // Unknown error codes fall back to the generic message.
    public static String error(String code){return code==null||code.trim().isEmpty()?get("errors.generic"):get("errors."+code).equals("errors."+code)?get("errors.generic"):get("errors."+code);}
}
