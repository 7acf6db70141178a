package listeners;

import android.view.View;
import android.widget.Toast;

import app.contacts.ContactRepository;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferLogFragment;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

/**
 * The history's reload button: asks the server for the state of the pending transfers.
 */
public final class ReloadPendingListener implements View.OnClickListener {
    final MoneyTransferLogFragment fragment;

    public ReloadPendingListener(MoneyTransferLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        String[] pendingIds = ContactRepository.getInstance(fragment.getActivity()).getPendingTransactionIds();
        if (pendingIds.length > 0 && !MoneyTransferActivity.checkInProgress) {
            MoneyTransferLogFragment.autoReload = true;
            ((MoneyTransferActivity) fragment.getActivity()).requestStatus(pendingIds);
        } else if (pendingIds.length == 0) {
            Toast.makeText(fragment.getActivity(), R.string.no_pending_item_in_list, Toast.LENGTH_LONG).show();
        }
    }
}
