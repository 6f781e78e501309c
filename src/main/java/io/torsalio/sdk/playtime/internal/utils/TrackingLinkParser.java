package io.torsalio.sdk.playtime.internal.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TrackingLinkParser {

    public static String resolveRedirectUrl(String urlStr) throws IOException {
        try {
            URL url = new URL(urlStr.replace("http://", "https://"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);

            int status = connection.getResponseCode();

            // Only 301, 302 and 303 loop; 307, 308 and every other status fall through to the
            // final-URL return.
            while (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER) {
                String redirectUrl = connection.getHeaderField("Location");
                if (redirectUrl != null && redirectUrl.startsWith("market://")) {
                    return redirectUrl;
                }
                // Продолжаем разворачивать URL
                url = new URL(redirectUrl.replace("http://", "https://"));
                connection = (HttpURLConnection) url.openConnection();
                status = connection.getResponseCode();
            }

            // Парсинг HTML через connection
            if (status == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                // Lines are joined without separators, so the patterns below must not depend on
                // line breaks.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String htmlContent = response.toString();
                String redirectUrl = null;

                // Парсинг meta refresh
                Pattern metaPattern = Pattern.compile("<meta[^>]*http-equiv=[\"']refresh[\"'][^>]*content=[\"'][^;]*;?\\s*url=([^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);
                Matcher metaMatcher = metaPattern.matcher(htmlContent);
                if (metaMatcher.find()) {
                    redirectUrl = metaMatcher.group(1);
                } else {
                    // Парсинг JavaScript window.location
                    Pattern jsPattern = Pattern.compile("window\\.location\\.href\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
                    Matcher jsMatcher = jsPattern.matcher(htmlContent);
                    if (jsMatcher.find()) {
                        redirectUrl = jsMatcher.group(1);
                    }
                }

                if (redirectUrl != null) {
                    if (redirectUrl.startsWith("market://")) {
                        return redirectUrl;
                    }
                    // Рекурсивно разворачиваем новый URL
                    url = new URL(redirectUrl.replace("http://", "https://"));
                    connection = (HttpURLConnection) url.openConnection();
                    // The response of this request is not read; the recursive call reopens the URL
                    // and repeats the whole process.
                    connection.getResponseCode();
                    return resolveRedirectUrl(url.toString());
                }
            }

            // Возвращаем финальный URL, если дальнейшее разворачивание не произошло
            return url.toString();
        } catch (MalformedURLException e) {
            // Если URL некорректный, возвращаем как есть, если это market://
            if (urlStr.startsWith("market://")) {
                return urlStr;
            }
        }
        return "";
    }
}
