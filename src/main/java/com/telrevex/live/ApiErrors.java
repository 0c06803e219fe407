/*
 * Picks the text shown for a failed response. An authenticated 401 and any 5xx get fixed messages;
 * otherwise the server's text is used unless it is null, blank, exactly "ok" or longer than 200
 * characters.
 */
package com.telrevex.live;

final class ApiErrors {
    static String message(int status, boolean authenticated, String serverMessage) {
        if (status == 401 && authenticated) return "登入已過期，請重新登入。";
        if (status >= 500) return "服務暫時無法使用，請稍後重試。";
        return serverMessage == null || serverMessage.trim().isEmpty()
                || "ok".equals(serverMessage) || serverMessage.length() > 200
                ? "操作未完成，請稍後重試。" : serverMessage;
    }
}
