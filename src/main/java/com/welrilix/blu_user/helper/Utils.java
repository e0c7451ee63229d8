/*
 * Gathers small Android helpers: network type detection, clipboard copy with a toast, whole-file
 * and stream reading, and spin, which expands text such as {a|b|c} by choosing one option at
 * random for each brace group. spin splits the text into literal pieces and brace groups, then
 * hands each group to randomSpin and joins the chosen options back between the pieces. The read
 * helpers return null instead of throwing when reading fails.
 */
package com.welrilix.blu_user.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welrilix.blu_user.notification.Notification;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Utils {
    public static int TYPE_NOT_CONNECTED = 0;
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;

    /**
     * Only a connected Wi-Fi or mobile network gives a non-zero code. No active network, a network
     * that is not connected, or any other network type all give TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }

        return TYPE_NOT_CONNECTED;
    }

    public static String getConnectivityStatusString(Context context) {
        int conn = Utils.getConnectivityStatus(context);
        String status = null;
        if (conn == Utils.TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (conn == Utils.TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (conn == Utils.TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
        }
        return status;
    }

    /**
     * A toast confirms the copy.
     */
    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
        Notification.toast(context, "copied to clipboard");
    }

    /**
     * Appends '\n' after every line, so the result always ends with a newline even when the file
     * does not. On any error it closes the reader and returns null rather than partial text.
     */
    public static String readFile(File file) {
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

            br.close();
        } catch (Exception e) {
            try {
                if (br != null) br.close();
            } catch (Exception e1) {
            }
            return null;
        }

        return text.toString();
    }

    /**
     * Joins lines with no separator, so "a\nb" becomes "ab"; a read error gives null.
     */
    public static String convertStreamToString(InputStream is) {
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
            while ((line = rd.readLine()) != null)
                total.append(line);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return total.toString();
    }

    /**
     * Example: "Hi {a|b}, {x|y}!" yields the pieces "Hi " and ", ", the groups "{a|b}" and
     * "{x|y}", and the remainder "!", giving for instance "Hi b, x!".
     */
    public static String spin(String text){
        String mainText = text;
        String spinText = "";
        List<String> textPieces = new ArrayList<>();
        List<String> spinnableText = new ArrayList<>();
        int forwardIndex = mainText.indexOf("{");
        // The closing brace is searched only after the opening one, so a "}" before the first "{"
        // stays literal text. An unmatched "{" ends the loop and stays in the remainder.
        int backwardIndex = mainText.indexOf("}", forwardIndex+1);
        while (forwardIndex != -1 && backwardIndex != -1){
            if (forwardIndex == 0)
                textPieces.add("");
            else
                textPieces.add(mainText.substring(0, forwardIndex));
            Notification.log("TextPiece", mainText.substring(0, forwardIndex));
            spinnableText.add(mainText.substring(forwardIndex, backwardIndex+1));
            Notification.log("SpinnableText", mainText.substring(forwardIndex, backwardIndex+1));
            // Scanning continues on the text after the closing brace, which becomes the remainder
            // appended at the end.
            if (backwardIndex == mainText.length())
                mainText = "";
            else
                mainText = mainText.substring(backwardIndex+1);
            Notification.log("MainText", mainText);
            forwardIndex = mainText.indexOf("{");
            backwardIndex = mainText.indexOf("}", forwardIndex+1);
        }

        // Pieces and groups are added in pairs, so each literal piece is followed by the option
        // chosen from its group.
        for (int i = 0; i < textPieces.size() && i < spinnableText.size(); i++){
            spinText += textPieces.get(i) + randomSpin(spinnableText.get(i));
        }

        // Text after the last group, including any unmatched brace, is kept unchanged.
        spinText += mainText;

        return spinText;
    }

    /**
     * Strips every brace and records the position of each '|' so that one option can be picked by
     * pipe position.
     */
    private static String randomSpin(String text){
        text = text.replace("{", "").replace("}", "");
        Notification.log("Spin Text", text);
        List<Integer> indices = new ArrayList<>();
        int index = text.indexOf("|");
        while (index != -1){
            indices.add(index);
            Notification.log("Index", index+"");
            index = text.indexOf("|", index+1);
        }

        String spun;
        if (indices != null && indices.size() > 0) {
            Random random = new Random();
            // With n pipes, nextInt(n+1) gives 0..n, which is shifted to -1..n-1. A value of -1
            // takes the text before the first pipe, and k takes the text after the k-th pipe up to
            // the next one, so each option has an equal chance. For "a|b|c" the pipes are at 1 and
            // 3, so draws 0, 1 and 2 give "a", "b" and "c".
            int indexForSpin = random.nextInt(indices.size()+1);
            Notification.log("IndexForSpin: ", indexForSpin+"");
            indexForSpin--;
            if (indexForSpin >= indices.size())
                indexForSpin = 0;
            Notification.log("IndexForSpin: ", indexForSpin+"");
            if (indexForSpin == -1)
                spun = text.substring(0, indices.get(indexForSpin+1)).trim();
            else if (indexForSpin == (indices.size()-1))
                spun = text.substring(indices.get(indexForSpin)+1).trim();
            else
                spun = text.substring(indices.get(indexForSpin)+1, indices.get(indexForSpin+1)).trim();
        } else
            spun = text.trim();

        return spun;
    }
}
