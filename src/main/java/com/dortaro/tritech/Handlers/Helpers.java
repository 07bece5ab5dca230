/*
 * Keeps the signed-in member's profile in the EasyPrefs store under the KEY_ constants, checks
 * phone numbers against fixed prefix lists, and reports whether a mobile or Wi-Fi network is
 * available. setActiveMember writes the profile, getActiveMember rebuilds an Accounts from the
 * same keys, and unsetActiveMember blanks and clears them. PushReceiver reads some of these keys
 * directly by literal string, such as "api", "nama" and "id". The nested classes hold only
 * constant SQL, table, column and name strings.
 */
package com.dortaro.tritech.Handlers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pixplicity.easyprefs.library.Prefs;
import com.dortaro.tritech.model.Accounts;

public class Helpers {
    /**
     * These key values are shared with PushReceiver, which looks up "api", "nama" and "id" by
     * literal string, so changing a value here changes which stored entry those lookups find.
     */
    public static final String KEY_USERNAME = "username";
    public static final String KEY_ISADMIN="is_admin";
    public static final String KEY_ID="id";
    public static final String KEY_NAME="nama";
    public static final String KEY_JENIS="jenkel";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_ICON="icon";
    public static final String KEY_API = "api";
    public static final String KEY_STATUS="status";

    /**
     * Writes eight profile fields of a non-null member, with KEY_ID taking getUser(). KEY_API and
     * KEY_EMAIL are not written here, so any stored api value stays as it was until
     * unsetActiveMember runs.
     */
    public static void setActiveMember(Accounts member){
        Prefs.putString(KEY_ID,member.getUser());
        Prefs.putString(KEY_USERNAME,member.getUsername());
        Prefs.putString(KEY_NAME,member.getName());
        Prefs.putString(KEY_ICON,member.getIcon());
        Prefs.putString(KEY_PHONE,member.getPhone());
        Prefs.putString(KEY_ISADMIN,member.getIs_admin());
        Prefs.putString(KEY_JENIS,member.getJenis_kelamin());
        Prefs.putString(KEY_STATUS,member.getStatus());

    }

    /**
     * Blanks every profile key, including KEY_API, and then Prefs.clear() empties the store. With
     * "api" empty, PushReceiver ignores incoming messages.
     */
    public static void unsetActiveMember(){
        Prefs.putString(KEY_ID,"");
        Prefs.putString(KEY_USERNAME,"");
        Prefs.putString(KEY_API,"");
        Prefs.putString(KEY_NAME,"");
        Prefs.putString(KEY_ICON,"");
        Prefs.putString(KEY_PHONE,"");
        Prefs.putString(KEY_ISADMIN,"");
        Prefs.putString(KEY_JENIS,"");
        Prefs.putString(KEY_STATUS,"");

        Prefs.clear();
    }
    /**
     * Each field defaults to an empty string when its key is absent. Status is not read back, and
     * the seven values go to the Accounts constructor in the order id, username, name, phone,
     * icon, admin flag, KEY_JENIS value.
     */
    public static Accounts getActiveMember(){
        return new Accounts(Prefs.getString(KEY_ID,""),Prefs.getString(KEY_USERNAME,""),Prefs.getString(KEY_NAME,""),Prefs.getString(KEY_PHONE,""),Prefs.getString(KEY_ICON,""),Prefs.getString(KEY_ISADMIN,""),Prefs.getString(KEY_JENIS,""));
    }

    /**
     * Returns true when the normalised number starts with one of the listed three-character
     * prefixes. For example, "62211234" becomes "0211234", whose first three characters "021"
     * match. Input shorter than two characters, or shorter than three after normalisation, makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public static boolean isValidPhoneLocal(String no){
        String prefix="021,022,023,024,025,026,027,028,029,031,032,033,034,035,036,037,038,039";
        boolean valid=false;
        // normalize the country code to a leading zero
        if (no.substring(0,2).equalsIgnoreCase("62")){
            no = "0"+no.substring(2,no.length());
        }else if (no.substring(0,2).equalsIgnoreCase("+6")){
            // This branch drops three characters, so "+62211234" becomes "0211234".
            no = "0"+ no.substring(3,no.length());
        }
        String prefixs[] = prefix.split(",");
        for (String pref:prefixs){
            if(pref.equalsIgnoreCase(no.substring(0,3))){
                valid = true;
                break;
            }
        }
        return valid;
    }
    /**
     * Uses the same normalisation as isValidPhoneLocal but compares the first four characters
     * against the longer prefix list. For example, "6281234" becomes "081234" and matches "0812".
     * At least four characters must remain, or substring throws.
     */
    public static boolean isValidPhone(String no){
        String prefix="0811,0856,0857,0858,0815,0816,0814,0855,0889,0887,0888,0882,0881,0812,0813,0852,0853,0821,0822,0823,0851,0899,0898,0897,0896,0893,0894,0895,0832,0831,0819,0817,0818,0859,0878,0877,0879,0875,0838";
        boolean valid=false;
        // normalize the country code to a leading zero
        if (no.substring(0,2).equalsIgnoreCase("62")){
            no = "0"+no.substring(2,no.length());
        }else if (no.substring(0,2).equalsIgnoreCase("+6")){
            no = "0"+ no.substring(3,no.length());
        }
        String prefixs[] = prefix.split(",");
        for (String pref:prefixs){
            if(pref.equalsIgnoreCase(no.substring(0,4))){
                valid = true;
                break;
            }
        }
        return valid;
    }

    /**
     * Returns true if either a mobile or a Wi-Fi network is available, which means connectivity is
     * possible, not that a connection is established. Mobile is checked first. getNetworkInfo
     * yields null for a network type the device lacks, and the null checks cover that case.
     */
    public static boolean isConnectionAvailable(Context context){
        NetworkInfo mobileNwInfo;
        NetworkInfo wifiNwInfo;
        ConnectivityManager conxMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mobileNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        wifiNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mobileNwInfo != null){
            if (mobileNwInfo.isAvailable()){
                return true;
            }
        }
        if (wifiNwInfo != null){
            if (wifiNwInfo.isAvailable()){
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the database name and version plus query strings for an article table; TABLE_NAME and
     * the column constants name the same table and columns those strings use.
     */
    public static final class DATABASE {

        public static final String DB_NAME = "dortaro";
        public static final int DB_VERSION = 1;
        public static final String GET_ARTICLE_QUERY="SELECT * FROM article";
        public static final String DROP_QUERY="DROP TABLE IF EXIST article";
        public static final String CREATE_TABLE_ARTICLE = "CREATE TABLE article(articleId INTEGER PRIMARY KEY not null,title TEXT not null,body TEXT not null,image TEXT null,)";

        public static final String TABLE_NAME = "article";
        public static final String ARTICLE_ID = "articleId";
        public static final String ARTICLE_TITLE = "title";
        public static final String ARTICLE_BODY = "body";
        public static final String ARTICLE_IMAGE = "image";

    }

    public static final class Config {
        public static final String PACKAGE_NAME = "org.dalol.retrofit2_restapidemo.";
    }

    public static final class REFERENCE {
        /**
         * Appends "flower" to Config.PACKAGE_NAME, which already ends with a dot.
         */
        public static final String FLOWER = Config.PACKAGE_NAME + "flower";
    }

}
