/*
 * Shows one contact parsed from the vCard text in the fragment's "vcard" argument, using only the
 * first card parsed. An initials badge replaces the image, and the formatted name and a
 * title-and-organization subtitle fill the header. Tappable cells follow for the first email
 * address and for every phone number. Taps go to IntentUtils to start an email or a call.
 */
package com.melvovio.app.modules.leadscanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.FormattedName;
import ezvcard.property.ListProperty;
import ezvcard.property.Telephone;

public class AttendeeDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.attendee_detail, container, false);

        final VCard vcard = Ezvcard.parse(getArguments().getString("vcard")).first();

        ImageView icon = (RoundedImageView) rootView.findViewById(R.id.image);
        TextView name = (TextView) rootView.findViewById(R.id.name);
        TextView sub = (TextView) rootView.findViewById(R.id.sub);

        icon.setVisibility(View.GONE);

        TextView initial = rootView.findViewById(R.id.initial);
        initial.setVisibility(View.VISIBLE);
        FormattedName n = vcard.getFormattedName();

        if (n != null) {
            // Trimming and then splitting on runs of spaces keeps inner tokens non-empty, so "
            // Ada   Lovelace " gives ["Ada", "Lovelace"] and the badge "AL". A single word "ada"
            // gives "A", and a blank name gives [""], so the badge is empty.
            String[] names = n.getValue().trim().split(" +");
            String initialText = (names[0].isEmpty() ? "" : names[0].substring(0, 1)) + (names.length > 1 ? names[1].substring(0, 1) : "");
            initial.setText(initialText.toUpperCase());
            name.setText(n.getValue());
        }

        ListProperty org = vcard.getOrganization();
        String subtitle = "";
        if (org != null) {
            String pre = "";
            String post = "";

            if (org.getValues().size() > 0) {
                post = (String) org.getValues().get(0);
            }

            if (vcard.getTitles().size() > 0) {
                pre = vcard.getTitles().get(0).getValue();
            }

            // The subtitle is only built when an organization exists, so a title alone is never
            // shown. Title "Engineer" with organization "Acme" gives "Engineer, Acme". With no
            // title the result is " Acme", with a leading space.
            subtitle = pre + (pre.length() > 0 ? ", " : " ") + post;
        }

        sub.setText(subtitle);

        // Only the first email gets a cell, and its listener reads that first email again at click
        // time.
        if(vcard.getEmails().size() > 0) {
            View view = ViewUtils.addClickableCell(rootView, vcard.getEmails().get(0).getValue(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.sendEmail(getActivity(), vcard.getEmails().get(0).getValue());
                }
            }, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_email, LocalizationUtil.getEventInt("actionImageOverlayColor")));
            view.setBackgroundDrawable(ViewUtils.transparentDrawable());
        }

        //add a cell for each phone number
        for (final Telephone t : vcard.getTelephoneNumbers()) {
            View view = ViewUtils.addClickableCell(rootView, t.getText(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.callNumber(getActivity(), t.getText(), AttendeeDetailFragment.this);
                }
            }, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_tel, LocalizationUtil.getEventInt("actionImageOverlayColor")));
            view.setBackgroundDrawable(ViewUtils.transparentDrawable());
        }

        return rootView;
    }

}
