/*
 * Validates sign-up and password-reset input. Each check returns null when the input is valid or
 * the first failing message, so the order of checks decides which error the user sees.
 */
package com.telrevex.live;

import java.time.LocalDate;
import java.time.Period;

final class AuthRules {
    static boolean email(String value) {
        return value != null && value.length() <= 100
                && value.matches("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+");
    }

    static String password(String value, String confirmation) {
        // Counts code points, not chars, so an emoji stored as two chars counts once toward the
        // 6–32 range; value must be non-null.
        int length = value.codePointCount(0, value.length());
        if (length < 6 || length > 32) return "密碼需為 6–32 碼。";
        if (!value.equals(confirmation)) return "兩次輸入的密碼不一致。";
        return null;
    }

    static String birthday(String value, LocalDate today) {
        try {
            // Expects ISO yyyy-MM-dd; any parse failure is reported as an unselected date.
            LocalDate date = LocalDate.parse(value);
            if (date.isAfter(today) || date.getYear() < 1900) return "請選擇有效的出生日期。";
            // Counts whole years only: a birthday one day short of its 18th anniversary gives 17
            // and is refused.
            if (Period.between(date, today).getYears() < 18) return "必須年滿 18 歲才能註冊。";
        } catch (Exception ignored) { return "請選擇出生日期。"; }
        return null;
    }

    static String register(String email, String code, String nickname, String password,
            String confirmation, String birthday, int sex, boolean terms, boolean privacy, LocalDate today) {
        if (!email(email)) return "請輸入有效 Email。";
        if (!code.matches("[0-9]{6}")) return "請輸入 6 位數 Email 驗證碼。";
        int length = nickname.codePointCount(0, nickname.length());
        if (length < 2 || length > 50) return "暱稱需為 2–50 個字。";
        String passwordError = password(password, confirmation);
        if (passwordError != null) return passwordError;
        if (sex != 1 && sex != 2) return "請選擇性別。";
        String birthdayError = birthday(birthday, today);
        if (birthdayError != null) return birthdayError;
        if (!terms || !privacy) return "請閱讀並同意服務條款及隱私政策。";
        return null;
    }

    static String reset(String email, String code, String password, String confirmation) {
        if (!email(email)) return "請輸入有效 Email。";
        if (!code.matches("[0-9]{6}")) return "請輸入 6 位數 Email 驗證碼。";
        return password(password, confirmation);
    }
}
