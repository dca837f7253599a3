package com.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import kotlin.text.Regex;

// Alert dialog that either shows an HTML message or asks for confirmation
// before launching an intent for the stored URI.
public final class LinkDialog {

    public final boolean suppressButton;
    public final boolean confirmMode;
    public final String url;
    public String message;

    public LinkDialog(String message, boolean suppressButton, String url, boolean confirmMode) {
        this.message = message;
        this.suppressButton = suppressButton;
        this.url = url;
        this.confirmMode = confirmMode;
    }

    public final void show() {
        Activity currentActivity = ActivityProvider.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(
            currentActivity, android.R.style.Theme_Material_Light_Dialog_Alert);

        builder.setTitle(ResourceHelper.shared.getStringResource(
            ActivityProvider.activity,
            StringDecoder.decode(new byte[]{}, new byte[]{})));

        if (confirmMode) {
            builder.setTitle(ResourceHelper.shared.getStringResource(
                ActivityProvider.activity,
                StringDecoder.decoder.decode(new byte[]{}, new byte[]{10})));
            builder.setMessage(ResourceHelper.shared.getStringResource(
                ActivityProvider.activity,
                StringDecoder.decoder.decode(new byte[]{}, new byte[]{})));
            if (!suppressButton) {
                builder.setNegativeButton(
                    ResourceHelper.shared.getStringResource(
                        ActivityProvider.activity,
                        StringDecoder.decoder.decode(new byte[]{}, new byte[]{})),
                    LinkDialog::closeDialog);
            }
            builder.setPositiveButton(
                ResourceHelper.shared.getStringResource(
                    ActivityProvider.activity,
                    StringDecoder.decoder.decode(new byte[]{}, new byte[]{})),
                (dialog, which) -> openLink(this, dialog, which));
        } else {
            Regex pattern = new Regex(
                StringDecoder.decoder.decode(new byte[]{}, new byte[]{10}));
            String text = pattern.replace(message, StringDecoder.decoder.decode(
                new byte[]{}, new byte[]{}));
            android.text.Spanned spannedMessage;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spannedMessage = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
            } else {
                spannedMessage = Html.fromHtml(text);
            }
            builder.setMessage(spannedMessage);
            if (!suppressButton) {
                builder.setPositiveButton(
                    ResourceHelper.shared.getStringResource(
                        ActivityProvider.activity,
                        StringDecoder.decoder.decode(new byte[]{}, new byte[]{})),
                    LinkDialog::dismissDialog);
            }
        }

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void closeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void openLink(LinkDialog linkDialog, DialogInterface dialog, int which) {
        Activity currentActivity = ActivityProvider.getActivity();
        Intent intent = new Intent();
        intent.setAction(StringDecoder.decoder.decode(new byte[]{}, new byte[]{10}));
        intent.setData(Uri.parse(linkDialog.url));
        currentActivity.startActivity(intent);
    }
}
