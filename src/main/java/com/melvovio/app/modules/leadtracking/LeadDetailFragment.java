package com.melvovio.app.modules.leadtracking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.mkusapp300000470.R;

/**
 * Detail of one lead whose scanned code names no registrant and holds no vCard, such as a plain
 * text, an e-mail address or a web link. The code comes in the "description" argument and is
 * shown as it was scanned, with addresses, links and numbers made tappable.
 */
public class LeadDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lead_detail, container, false);

        // A "mailto:" prefix is dropped, as in the lead list, so the address itself is shown.
        String description = getArguments().getString("description", "");
        if (description.toLowerCase().startsWith("mailto:")) {
            description = description.substring("mailto:".length());
        }

        TextView descriptionView = (TextView) rootView.findViewById(R.id.description);
        descriptionView.setText(description);

        return rootView;
    }
}
