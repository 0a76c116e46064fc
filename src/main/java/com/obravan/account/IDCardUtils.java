package com.obravan.account;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 *
 * @filename IDCardUtils
 * @description 实名制姓名及18位居民身份证号校验
 *
 */
public class IDCardUtils {
    public static final int CORRECT = 0;
    public static final int ERROR_FORMAT = 1;
    public static final int ERROR_BIRTHDAY = 2;
    public static final int ERROR_CHECK_CODE = 3;

    private static final Pattern NAME_PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5]+(·[\\u4e00-\\u9fa5]+)*$");
    private static final Pattern IDNO_PATTERN = Pattern.compile("^\\d{17}[\\dXx]$");
    // ISO 7064 MOD 11-2 weights and check codes
    private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
    private static final char[] CHECK_CODES = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

    private final String idno;

    public IDCardUtils(String idno) {
        this.idno = (idno == null ? "" : idno.trim());
    }

    /**
     * 姓名：2到15个汉字，少数民族姓名可用“·”分隔
     */
    public static boolean isValidName(String name) {
        if (TextUtils.isEmpty(name) || name.length() < 2 || name.length() > 15) {
            return false;
        }
        return NAME_PATTERN.matcher(name).matches();
    }

    /**
     * @return 0 when the id number is a valid 18-digit resident id, otherwise the error code
     */
    public int isCorrect() {
        if (!IDNO_PATTERN.matcher(idno).matches()) {
            return ERROR_FORMAT;
        }
        if (!isValidBirthday(idno.substring(6, 14))) {
            return ERROR_BIRTHDAY;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idno.charAt(i) - '0') * WEIGHTS[i];
        }
        if (Character.toUpperCase(idno.charAt(17)) != CHECK_CODES[sum % 11]) {
            return ERROR_CHECK_CODE;
        }
        return CORRECT;
    }

    private static boolean isValidBirthday(String birthday) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setLenient(false);
        try {
            Date date = format.parse(birthday);
            return Integer.parseInt(birthday.substring(0, 4)) >= 1900 && !date.after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
