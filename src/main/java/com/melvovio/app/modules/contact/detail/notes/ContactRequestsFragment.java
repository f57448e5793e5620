package com.melvovio.app.modules.contact.detail.notes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.contacts.ContactDetailFragment;
import com.melvovio.app.modules.contacts.ContactManager;
import com.melvovio.app.modules.networking.helper.ApiResult;
import com.melvovio.app.modules.networking.view.viewmodel.DownloadContactViewModel;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact requests waiting for the user, each to accept or decline. Once one is answered the
 * screen ends with "RESULT_REFRESH", so the contact list reloads.
 */
public class ContactRequestsFragment extends BaseFragment {

    private DownloadContactViewModel viewModel;
    private ContactManager contactManager;
    private final List<DataRecord> requests = new ArrayList<>();
    private RequestAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(DownloadContactViewModel.class);
        contactManager = new ContactManager(requireActivity().getApplication());
        Tracker.trackScreen(this, Tracker.createTrackable("19", "requests", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_contact_requests, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.contactRequestsView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RequestAdapter();
        list.setAdapter(adapter);
        viewModel.getResult().observe(getViewLifecycleOwner(), this::onResult);
        contactManager.startRequestsGet(viewModel);
    }

    private void onResult(Object result) {
        View view = getView();
        if (view == null)
            return;
        view.findViewById(R.id.pb_loading).setVisibility(View.GONE);
        if (result instanceof String) {
            showMessage(((String) result).endsWith("INTERNET_UNAVAILABLE")
                    ? "general_alert_message_please_check_your_connection" : "general_alert_message_something_wrong");
            return;
        }
        if (!(result instanceof ApiResult))
            return;
        ApiResult<?> apiResult = (ApiResult<?>) result;
        String response = apiResult.getResponse();
        if ("CONTACT_REQUESTS_SUCCESS".equals(response)) {
            requests.clear();
            for (Object request : (List<?>) apiResult.getOutput())
                requests.add((DataRecord) request);
        } else if ("ERROR_ACCEPT_REQUEST_SUCCESS".equals(response) || "ERROR_DENY_REQUEST_SUCCESS".equals(response)) {
            remove((DataRecord) apiResult.getOutput());
            if (getActivity() != null)
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("KEY_RESULT", "RESULT_REFRESH"));
        } else {
            showMessage(response.endsWith("INTERNET_UNAVAILABLE")
                    ? "general_alert_message_please_check_your_connection" : "general_alert_message_something_wrong");
        }
        adapter.notifyDataSetChanged();
        TextView message = view.findViewById(R.id.tv_message);
        message.setText(LocalizationUtil.getStringFromDb("networking_msg_no_contact_requests"));
        message.setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void remove(DataRecord contact) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (String.valueOf(contact.getValue("id")).equals(requests.get(i).getValue("id")))
                requests.remove(i);
        }
    }

    private void showMessage(String msgLocalization) {
        Toast.makeText(getContext(), LocalizationUtil.getStringFromDb(msgLocalization), Toast.LENGTH_SHORT).show();
    }

    private void openDetail(DataRecord contact) {
        Intent intent = new Intent();
        intent.putExtra("id", contact.getText("id"));
        Navigator.openClass(getActivity(), intent, ContactDetailFragment.class, LocalizationUtil.getStringFromDb("networking_title_detail"));
    }

    /** A request row: the requester, accept and decline. */
    private class RequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_contact, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final DataRecord request = requests.get(position);
            View row = holder.itemView;
            ((TextView) row.findViewById(R.id.tv_contact_name)).setText(StringUtil.joinWithSpace(
                    request.getTextOrDefault("firstname", ""), request.getTextOrDefault("name", "")));
            ((TextView) row.findViewById(R.id.tv_contact_function)).setText(StringUtil.joinWith(", ",
                    request.getTextOrDefault("function", ""), request.getTextOrDefault("company", "")));
            if (request.hasValue("imageurl"))
                ImageUtil.showImage(row.findViewById(R.id.contactImageView), request.getText("imageurl"));
            else
                ((ImageView) row.findViewById(R.id.contactImageView)).setImageResource(R.drawable.ic_no_profile_picture);
            final View accept = row.findViewById(R.id.ivConnect);
            final View decline = row.findViewById(R.id.ivDecline);
            accept.setVisibility(View.VISIBLE);
            decline.setVisibility(View.VISIBLE);
            accept.setContentDescription(LocalizationUtil.getStringFromDb("networking_action_accept"));
            decline.setContentDescription(LocalizationUtil.getStringFromDb("networking_action_decline"));
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accept.setVisibility(View.INVISIBLE);
                    decline.setVisibility(View.INVISIBLE);
                    contactManager.openPendingContact(viewModel, request);
                }
            });
            decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accept.setVisibility(View.INVISIBLE);
                    decline.setVisibility(View.INVISIBLE);
                    contactManager.denyRequest(viewModel, request);
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(request);
                }
            });
        }

        @Override
        public int getItemCount() {
            return requests.size();
        }
    }
}
