/*
 * Dialog-style activity that shows one of several confirmation prompts, chosen by the "Action"
 * string extra, and reports the user's choice to the caller through setResult with a "Return
 * Action" extra. onCreate reads the extras and may unpack a serialized phone list: its first entry
 * becomes title text and the rest feed a checkbox list. It then sets button labels, click
 * listeners and message texts for each action. NumberAdapter keeps checkedStates index-aligned
 * with phoneNumbers and allows at most one true entry, and the positive button reads that list to
 * pick a number. canProceed keeps the dialog open while required input is missing.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConfirmDialogue extends BaseActivity {
	private Bundle extras;
	private TextView messageView;
	private TextView confirmMessageView;
	private EditText operatorCodeEdit;
	private Bundle listBundle;
	private TextView negativeButton;
	private TextView positiveButton;
	private ListView phoneListView;

	/**
	 * Holds the list entries after the first is removed; index i here matches index i in
	 * checkedStates.
	 */
	private List<String> phoneNumbers = null;
	/**
	 * Stays empty unless a list extra is present; it is shown as the title only when non-empty.
	 */
	private String firstNumber = "";
	/**
	 * Filled by the positive click from the first checked row. The checkbox callback compares it
	 * with each row's digits.
	 */
	private String selectedNumber = "";
	/**
	 * When false, the positive click neither sets a result nor finishes: either the operator code
	 * is empty or no number is checked.
	 */
	private boolean canProceed = true;
	private NumberAdapter numberAdapter;

	/**
	 * Shared across positive clicks, so extras put by an earlier click stay in it.
	 */
	private Intent resultIntent = new Intent();
	/**
	 * One entry per adapter row, filled with false by the NumberAdapter constructor.
	 */
	private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rounded_corner_dialog_layout);

		// A transparent window background, so only the rounded layout shows and not the default
		// window frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		messageView = (TextView) findViewById(R.id.dialog_message_textview);
		confirmMessageView = (TextView) findViewById(R.id.dialog_confirm_textview);
		operatorCodeEdit = (EditText) findViewById(R.id.operator_code);
		phoneListView = (ListView) findViewById(R.id.phoneno);

		extras = getIntent().getExtras();

		if (getIntent().hasExtra("ListOfNumbers")) {
			listBundle = getIntent().getBundleExtra("ListOfNumbers");
			phoneNumbers = new LinkedList<String>();
			phoneNumbers = (List<String>) listBundle.getSerializable("PhoneList");
			// get(0) needs a non-empty list. For a list [a, b, c], a becomes the title and b and c
			// become selectable rows.
			firstNumber = phoneNumbers.get(0);
			phoneNumbers.remove(0);

			numberAdapter = new NumberAdapter(this, phoneNumbers);

			phoneListView.setVisibility(View.VISIBLE);
			phoneListView.setAdapter(numberAdapter);
		}

		negativeButton = (TextView) findViewById(R.id.dialog_negetive_textview);

		// Actions not matched here keep the layout's own negative-button text. The operator-code
		// and multiple-line actions hide the button, leaving only the positive button and back.
		if (extras.get("Action").equals("ConnectToNetworkAlert")) {
			negativeButton
					.setText(R.string.network_dialog_work_offlie);
		} else if (extras.get("Action").equals("OperatorCodeAlert")) {
			negativeButton.setVisibility(View.GONE);
		} else if (extras.get("Action").equals(
				"PickFromMultipleContactsForText")
				|| extras.get("Action").equals(
						"PickFromMultipleContactsForInvite")
				|| extras.get("Action").equals(
						"PickFromMultipleContactsForCall")
				|| extras.get("Action").equals(
						"PickFromMultipleContactsForAjuraNumber")) {
			negativeButton.setText(R.string.cancel);
		}
		else {
			if (extras.get("Action").equals(
					"PickFromMultipleContactsForMultipleLineNumbers")) {
				negativeButton.setVisibility(View.GONE);
			}
		}

		// Only the network alert and the two sign-up alerts set a result. Every other action
		// finishes without one, so the caller receives the default cancelled result.
		negativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = null;
				if (extras.get("Action").equals("ConnectToNetworkAlert")) {
					intent = new Intent();
					intent.putExtra("Return Action",
							"ConnectToNetworkAlert_WorkOffline");
					setResult(RESULT_OK, intent);
				} else if (extras.get("Action").equals("SignUpPinAlert") || extras.get("Action").equals("SignUpConfirmAlert")) {
					intent = new Intent();
					intent.putExtra("Return Action", "ResetNumberView");
					setResult(RESULT_OK, intent);
				}

				finish();
			}
		});

		// Actions not matched here keep the layout's own positive-button text.
		positiveButton = (TextView) findViewById(R.id.dialog_positive_textview);
		if (extras.get("Action").equals("ConnectToNetworkAlert")) {
			positiveButton.setText(R.string.network_dialog_connect);
		} else if (extras.get("Action").equals("OperatorCodeAlert")
				|| extras.get("Action").equals(
						"PickFromMultipleContactsForText")
				|| extras.get("Action").equals(
						"PickFromMultipleContactsForInvite")
				|| extras.get("Action").equals(
						"PickFromMultipleContactsForCall")
				|| extras.get("Action").equals(
						"PickFromMultipleContactsForAjuraNumber")
				|| extras.get("Action").equals(
						"PickFromMultipleContactsForMultipleLineNumbers")) {
			positiveButton.setText(R.string.ok_button);
		}

		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
						if (extras.get("Action").equals("Exit")) {
							resultIntent.putExtra("Return Action", "Exit");
						}
						else if (extras.get("Action").equals("CredentialAlert")) {
							resultIntent.putExtra("Return Action",
									"CredentialAlert");
						}
						else if (extras.get("Action").equals(
								"ConnectToNetworkAlert")) {
							resultIntent.putExtra("Return Action",
									"ConnectToNetworkAlert_Connect");
						} else if (extras.get("Action").equals(
								"OperatorCodeAlert")) {
							// An empty code sets canProceed false, so the dialog stays open until
							// text is entered.
							if (operatorCodeEdit.getText().toString().length() > 0) {
								resultIntent.putExtra("Return Action",
										"OperatorCodeAlert");
								resultIntent.putExtra("Operator Code",
										operatorCodeEdit.getText().toString());
								if (!canProceed) {
									canProceed = true;
								}
							} else {
								canProceed = false;
							}

						} else if (extras.get("Action").equals(
								"SignUpPinAlert")) {
							resultIntent.putExtra("Return Action",
									"SignUpPinAlert");
						} else if (extras.get("Action").equals(
								"SignUpConfirmAlert")) {
							resultIntent.putExtra("Return Action",
									"SignUpConfirmAlert");
						} else if (extras.get("Action").equals(
								"ConfirmBuyAjuraNumberDID")) {
							resultIntent.putExtra("Return Action",
									"ConfirmBuyAjuraNumberDID");
						} else if (extras.get("Action").equals(
								"PickFromMultipleContactsForText")
								|| extras.get("Action").equals(
										"PickFromMultipleContactsForInvite")
								|| extras.get("Action").equals(
										"PickFromMultipleContactsForCall")
								|| extras.get("Action").equals(
										"PickFromMultipleContactsForAjuraNumber")
                    || extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {

							// Picks the first checked index, which is the only checked one because
							// the adapter unchecks all others. For example, checkedStates [false,
							// true] with phoneNumbers [b, c] picks c.
							for (int i = 0; i < checkedStates.size(); i++) {
								if (checkedStates.get(i) == true) {
									selectedNumber = phoneNumbers.get(i);
									break;
								}
							}

							// An empty selection means no row is checked, so the dialog stays
							// open.
							if (selectedNumber.length() != 0) {
								canProceed = true;
								if (extras.get("Action").equals(
										"PickFromMultipleContactsForText")) {
									resultIntent
											.putExtra("Return Action",
													"PickFromMultipleContactsForText");
								} else if (extras
										.get("Action")
										.equals("PickFromMultipleContactsForInvite")) {
									resultIntent
											.putExtra("Return Action",
													"PickFromMultipleContactsForInvite");
								} else if (extras
										.get("Action")
										.equals("PickFromMultipleContactsForCall")) {
									resultIntent
											.putExtra("Return Action",
													"PickFromMultipleContactsForCall");
								} else if (extras
										.get("Action")
										.equals("PickFromMultipleContactsForAjuraNumber")) {
									resultIntent
											.putExtra("Return Action",
													"PickFromMultipleContactsForAjuraNumber");
								}
								else if(extras
										.get("Action")
										.equals("PickFromMultipleContactsForMultipleLineNumbers"))
								{
									resultIntent
											.putExtra(
													"Return Action",
													"PickFromMultipleContactsForMultipleLineNumbers");
								}

								// Carries the full list entry, not the digits-only form kept in
								// the row holder.
								resultIntent.putExtra("NumberPicked",
										selectedNumber);
							} else {
								canProceed = false;
							}
						}

					// An action matched by no branch above still finishes with RESULT_OK, carrying
					// whatever extras resultIntent already holds.
					if (canProceed) {
						setResult(RESULT_OK, resultIntent);
						finish();
					}
			}
		});

		if (extras.get("Action").equals("OperatorCodeAlert")) {
			operatorCodeEdit.setVisibility(View.VISIBLE);
		}

		if (extras != null) {
			if (extras.get("Action").equals("Exit")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.exit_title);
				confirmMessageView.setVisibility(View.VISIBLE);
				confirmMessageView
						.setText(R.string.exit_confirmation);
			} else if (extras.get("Action").equals("ConnectToNetworkAlert")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.network_dialog_title);
				confirmMessageView.setVisibility(View.VISIBLE);
				confirmMessageView
						.setText(R.string.network_dialog_content);
			} else if (extras.get("Action").equals("CredentialAlert")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.empty_credential_title);
				confirmMessageView.setVisibility(View.VISIBLE);
				confirmMessageView.setText(R.string.empty_credential_alert);
			} else if (extras.get("Action").equals("OperatorCodeAlert")) {
				confirmMessageView.setVisibility(View.VISIBLE);
				confirmMessageView.setText(R.string.operator_code);
			} else if (extras.get("Action").equals("SignUpPinAlert")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.continue_button);
				confirmMessageView.setVisibility(View.VISIBLE);
				// The format arguments come in a different order here than in the SMS branch: the
				// number first, then the app name.
				String textString = String.format(
						getString(R.string.signup_message_send_pass_by_ivr),
						extras.get("Number"),
						getString(R.string.app_name));
				confirmMessageView.setText(textString);
			} else if (extras.get("Action").equals("SignUpConfirmAlert")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.continue_button);
				confirmMessageView.setVisibility(View.VISIBLE);
				// For SMS the app name comes first and the number second.
				String textString = String.format(
						getString(R.string.signup_message_send_pass_by_sms),
						getString(R.string.app_name),
						extras.get("Number"));
				confirmMessageView.setText(textString);
			} else if (extras.get("Action").equals(
					"PickFromMultipleContactsForText")
					|| extras.get("Action").equals(
							"PickFromMultipleContactsForInvite")
					|| extras.get("Action").equals(
							"PickFromMultipleContactsForCall")
					|| extras.get("Action").equals(
							"PickFromMultipleContactsForAjuraNumber")) {

				// The title appears only when the phone list supplied a non-empty first entry.
				if (firstNumber.length() > 0) {
					messageView.setVisibility(View.VISIBLE);
					messageView.setText(firstNumber);
				}

				confirmMessageView.setVisibility(View.VISIBLE);
				confirmMessageView.setText(R.string.select_a_number);

			} else if (extras.get("Action").equals(
					"PickFromMultipleContactsForMultipleLineNumbers")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(getString(R.string.multiple_line_number_dialogue_title));

				confirmMessageView.setVisibility(View.VISIBLE);
				confirmMessageView.setText(R.string.select_a_number_to_subscribe);
			} else if (extras.get("Action").equals("ConfirmBuyAjuraNumberDID")) {
				messageView.setVisibility(View.VISIBLE);
				// The cost string is joined into fixed text, so a missing "AjuraNumberCost" extra
				// shows as "null".
				messageView.setText("This Voxel number will cost "
						+ extras.getString("AjuraNumberCost") + " per month.");

				confirmMessageView.setVisibility(View.VISIBLE);
				confirmMessageView.setText(R.string.do_you_want_to_continue);
			}
		}

		// The superclass onCreate runs only after every view, listener and text has been set up.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Caches a row's views and its digits-only number so recycled rows skip repeated findViewById
	 * calls.
	 */
	static final class ViewHolder {
		TextView phoneText;
		String digits;
		CheckBox checkBox;
    	}

	/**
	 * The constructor appends one false per number to the shared checkedStates, so each row starts
	 * unchecked.
	 */
	private final class NumberAdapter extends ArrayAdapter<String> {

		public NumberAdapter(Context context, List<String> phoneNumbers) {
			super(context, R.layout.multiple_number_row, phoneNumbers);

			for (int i = 0; i < phoneNumbers.size(); i++) {
				checkedStates.add(false);
			}
		}

		@Override
		public final View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.multiple_number_row,
						parent, false);

				holder = new ViewHolder();
				holder.phoneText = (TextView) convertView
						.findViewById(R.id.phone_number);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.item_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Keep the digits-only number in the holder for the checked-change callback
			holder.phoneText.setText(getItem(position));
			// Strips every non-digit, so "+1 (555) 010-0000" becomes "15550100000".
			holder.digits = getItem(position).replaceAll("\\D", "");
			// The listener is replaced on every bind so that position refers to the row now shown.
			// The setChecked call below runs after this, so it can trigger this new listener.
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Reads the holder from the checkbox's parent tag, so the checkbox
							// must sit directly inside the row view that carries the tag.
							ViewHolder _holder = (ViewHolder) ((View) buttonView
									.getParent()).getTag();
							if (isChecked) {
								// A row whose digits equal selectedNumber records false instead of
								// becoming the single checked row.
								if (!selectedNumber.equals(_holder.digits)) {
									checkedStates.set(position, true);

									for (int i = 0; i < checkedStates.size(); i++) {
										if (i != position) {
											checkedStates.set(i, false);
										}
									}

									// Rebinds the visible rows so the other checkboxes visually
									// uncheck to match the state list.
									notifyDataSetChanged();
								} else {
									checkedStates.set(position, false);
								}
							} else {
								checkedStates.set(position, false);
							}
						}
					});

			// Recycled row views keep stale check marks, so each bind restores the mark from
			// checkedStates.
			holder.checkBox.setChecked(checkedStates.get(position));

			return convertView;
		}

	}

	/**
	 * For the operator-code and network alerts, back returns "Exit" with RESULT_OK instead of a
	 * plain cancel. Every other action uses the default back behaviour.
	 */
	@Override
	public final void onBackPressed() {
		if (extras.get("Action").equals("OperatorCodeAlert")
				|| extras.get("Action").equals("ConnectToNetworkAlert")) {
			resultIntent.putExtra("Return Action", "Exit");
			setResult(RESULT_OK, resultIntent);
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
