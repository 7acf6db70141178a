/*
 * Runs the in-call screen: it shows call status, the duration timer, the contact name and photo, a
 * DTMF key pad, link quality, gain seek bars and mute, speaker and Bluetooth toggles. It talks to
 * the dialer side only through local broadcasts. It receives status and timer updates on
 * "com.elvalio.dialer.broadcastfromdialer" in dialerReceiver, and sends user actions as
 * type/action pairs through sendDialerAction. A second receiver follows Bluetooth connections and
 * moves audio onto or off SCO, saving and restoring the speaker state around it. onCreate wires
 * the views, registers both receivers and takes the wake, Wi-Fi and proximity locks. onDestroy
 * undoes all of that and restores the volume stream, audio mode and any paused music, while the
 * statics inCall, speakerOn and savedSpeakerOn carry state outside any one instance.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import gallenor.CallFrameClickListener;
import gallenor.CallFrameIndexClickListener;
import gallenor.IntentFactory;
import gallenor.ConsumeTouchListener;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.CustomizationImageManager;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.itelmobiledialer.util.TonePlayer;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;
import logging.Logger;
import app.media.RtpReceiver;

import java.util.List;

@SuppressLint({ "NewApi" })
public class CallFrameGUIActivity extends BaseActivity implements SensorEventListener {
	// Package-visible static flag, set true in onCreate and false in onDestroy.
	static boolean inCall = false;
	private TextView statusView;
	private TextView enterNumberView;
	private TextView timerView;
	private TextView numberView;
	private TextView nameView;
	private Handler handler;
	private LinearLayout endCallButtonSpace;
	private LinearLayout acceptDeclineButtonSpace;
	private LinearLayout qualityBar;
	private ToggleButton muteButton;
	private LinearLayout muteButtonBack;
	private ToggleButton speakerButton;
	private LinearLayout speakerButtonBack;
	// Stays null if creating the wake lock throws in onCreate, which is why acquireLocks and
	// onDestroy both check for null before using it.
	PowerManager.WakeLock wakeLock = null;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private ImageView soundControlButton;
	private LinearLayout soundControlPanel;
	private TextView linkQualityView;
	private ImageView linkQualityImage;
	private ToggleButton soundButton;
	private LinearLayout soundButtonBack;
	TonePlayer toneGenerator;
	private ToggleButton bluetoothButton;
	private LinearLayout bluetoothButtonBack;
	private BluetoothHeadset headset;
	// Number of devices the headset profile proxy reported as connected at the last query. Exactly
	// one starts Bluetooth audio; any other count opens settings or stops Bluetooth.
	private int connectedHeadsetCount = 0;
	// Static and volatile, so it outlives an instance; onCreate resets it to false, and
	// setSpeakerState keeps it equal to the last start_speaker or stop_speaker action sent.
	public static volatile boolean speakerOn = false;
	// Holds speakerOn while a Bluetooth device is connected, so restoreSpeakerStateAfterBluetooth
	// can put the speaker back as it was once the device drops.
	public static volatile boolean savedSpeakerOn = false;
	
	SharedPreferences preferences;
	
	String phoneNumber;

	AudioManager audioManager;
	private WifiManager.WifiLock wifiLock;
	
	
	ImageView calleePictureView;
	LinearLayout keyPadLayout;
	NumberView digitsView ;
	private ImageView contactImage;
	
	BluetoothAdapter bluetoothAdapter = null;
	// Set when toggleBluetooth opens the system Bluetooth settings because the headset count was
	// not one. The next onResume counts the headsets again and then clears it.
	private boolean pendingBluetoothCheck = false;
	// Volume stream in effect before this screen switched it to ring or voice call; onDestroy puts
	// it back.
	private int savedVolumeStream;
	private boolean soundPanelShown = false;
	
	// Resource id name of the gain label highlighted last, which resetControlColor turns back to
	// white. It starts at step 1.
	String inControlId = "in_control_1";
	// Same rule as inControlId, for the output gain seek bar.
	String outControlId = "out_control_1";


	
	
	// Becomes true on the first "connected" status. From then on checkBluetoothA2dp sets
	// MODE_IN_COMMUNICATION even when no headset is connected.
	public boolean connectedFlag = false;
	// Counts changes of the timer text and drives the link quality refresh. Starting at 0, the
	// sixth change refreshes and sets it to 1, so later refreshes come every fifth change. With
	// one change per second, that is at 6 s, 11 s, 16 s and so on.
	private int timerTickCount = 0;
	

	

	// Follows Bluetooth links during the call. On a connect it remembers the speaker state and
	// forces the speaker off, starts SCO unless it is already on, and checks the toggle. On a
	// disconnect it restores the speaker, tears down SCO and unchecks the toggle.
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				saveSpeakerStateForBluetooth();
				// SCO is started only when it is not already on, so a repeated connect broadcast
				// does not restart it.
				if(!audioManager.isBluetoothScoOn()){
					audioManager.setMode(AudioManager.MODE_NORMAL);
					audioManager.setBluetoothScoOn(true);
					audioManager.startBluetoothSco();
					Logger.info("CallFrameGUIActivity Incoming Call voiceRunning : Broadcast: BluetoothDevice.ACTION_FOUND: A2DP STATUS: OFF : AUDIO set mode: MODE_IN_COMMUNICATION");
				}
				// setChecked fires the CallFrameBluetoothListener set in onCreate whenever the
				// checked state actually changes.
				bluetoothButton.setChecked(true);
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				saveSpeakerStateForBluetooth();
				if(!audioManager.isBluetoothScoOn()){
					audioManager.setMode(AudioManager.MODE_NORMAL);
					audioManager.setBluetoothScoOn(true);
					audioManager.startBluetoothSco();
					Logger.info("CallFrameGUIActivity Incoming Call voiceRunning : Broadcast: BluetoothDevice.ACTION_ACL_CONNECTED: A2DP STATUS: OFF : AUDIO set mode: MODE_IN_COMMUNICATION");
				}
				bluetoothButton.setChecked(true);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// The speaker state is restored before SCO is torn down, so the speaker toggle is
				// enabled again whichever audio branch runs below.
				restoreSpeakerStateAfterBluetooth();
				Logger.debug("ACTION_ACL_DISCONNECTED: ");

				// The mode goes to MODE_IN_COMMUNICATION only when SCO was on; with no SCO it
				// falls back to MODE_NORMAL.
				if (audioManager.isBluetoothScoOn()) {
					audioManager.setBluetoothScoOn(false);
					audioManager.stopBluetoothSco();
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					Logger.info("CallFrameGUIActivity Stopping BlueToothSCO: Broadcast: BluetoothDevice.ACTION_ACL_DISCONNECTED: LAST STATUS: SCO : AUDIO set mode: MODE_NORMAL");
				} else {
					audioManager.setMode(AudioManager.MODE_NORMAL);
				}

				bluetoothButton.setChecked(false);
			} else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
				// A missing extra reads as STATE_DISCONNECTED, which is not
				// STATE_AUDIO_DISCONNECTED, so it never ends the call by itself.
				int status = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
				// The headset audio link dropped while SCO was in use: end the call
				if (status == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && audioManager.isBluetoothScoOn()) {
					rejectCall();
				}
			}
		}
	};

	// Each intent carries one of display_duration, display_status, call_finish or stop_dialogue.
	// The first two return as soon as they are handled. Any exception in handling is printed and
	// dropped, so a bad update does not close the screen.
	private BroadcastReceiver dialerReceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String displayDuration = intent.getStringExtra("display_duration");
				if (displayDuration != null) {
									
					// Only a changed timer text counts as a tick, so repeating the same duration
					// neither redraws the timer nor advances the quality counter.
					if(!displayDuration.equals(timerView.getText().toString())){
						timerView.setText(displayDuration);
						if(timerTickCount==5){
							updateQualityBar();
							timerTickCount=0;
						}
						timerTickCount++;
					}
		
					return;
				}

				String displayStatus = intent.getStringExtra("display_status");
				if (displayStatus != null) {
					statusView.setText(displayStatus);

					// On "connected", the button rows swap to the end-call layout. The Bluetooth
					// check is run again now that connectedFlag is true, so the mode becomes
					// MODE_IN_COMMUNICATION even without a headset.
					if (displayStatus.equalsIgnoreCase(getString(R.string.connected))) {
						connectedFlag = true;
						showConnectedControls();
						checkBluetoothA2dp();
					} else if (displayStatus.equalsIgnoreCase(getString(R.string.call_end))) {
						finishActivity();
					}
					// The RTP packet count is reset so the first quality sample covers only the
					// connected period. The current speaker state is sent again so the dialer side
					// matches the toggle.
					if (displayStatus.equalsIgnoreCase(getString(R.string.connected))) {
						RtpReceiver.resetPacketCount();
						qualityBar.setVisibility(View.VISIBLE);
						setSpeakerState(speakerOn);
					}
					// While the call is progressing, the speaker state is resent as well, so early
					// media plays on the chosen output.
					if (displayStatus.equalsIgnoreCase(getString(R.string.call_progressing))) {
						setSpeakerState(speakerOn);
					}
					return;
				}

				String callFinishMessage = intent.getStringExtra("call_finish");
				if (callFinishMessage != null) {
					finishActivity();
				}

				String stopDialogueMessage = intent.getStringExtra("stop_dialogue");
				if (stopDialogueMessage != null) {
					finishActivity();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};





	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are looked up before the receivers are registered and before the saved call state
		// is replayed below, because dialerReceiver writes straight into those views.
		super.onCreate(savedInstanceState);
		UpdateChecker.applyStatusBarStyle(this);
		setContentView(R.layout.activity_callframe);
		audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// Transient audio focus on the music stream, with no focus listener; onDestroy abandons
		// it.
		audioManager.requestAudioFocus(null,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		inCall = true;
		// speakerOn is static, so it is cleared here or a previous call's speaker state would
		// carry into this one.
		speakerOn = false;
		timerTickCount=0;
		// Read before any setVolumeControlStream call below, so onDestroy restores the stream that
		// was in effect before this screen.
		savedVolumeStream = getVolumeControlStream();

		ImageView callBackground = findViewById(R.id.background_image_view);
		CustomizationImageManager.getInstance(this).loadBackground(this, callBackground);
		handler = new Handler();
		calleePictureView = (ImageView) this.findViewById(R.id.ivCalleePictureInDTMF);
		keyPadLayout = (LinearLayout) this.findViewById(R.id.keyPad);
		digitsView = (NumberView) this.findViewById(R.id.nvDigits);
		// mutate gives this view its own drawable state, so the white filter does not tint other
		// views sharing the same background.
		digitsView.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		digitsView.requestFocus();
		View.OnTouchListener onTouchListener = new ConsumeTouchListener();
		digitsView.setOnTouchListener(onTouchListener);


		// Key pad cells are numbered from 1 in row order, left to right and top to bottom, and
		// each cell's click listener receives its number. The labels cover 1 to 12; with three
		// cells per row, the fourth row gets 10 '*', 11 '0' and 12 '#', the numbering sendDigit
		// expects.
		TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		int index = 1;
		for(int i = 0; i < tableLayout.getChildCount(); i++) {

			TableRow row = (TableRow) tableLayout.getChildAt(i);
			for(int j =0; j<row.getChildCount(); j++){
				View view = row.getChildAt(j);
				Logger.debug("index:  %s", index);
				view.setOnClickListener(new CallFrameIndexClickListener(this, index));
				TextView numView = (TextView) view.findViewById(R.id.textNumber);
				TextView strView = (TextView) view.findViewById(R.id.textLetter);
				switch(index) {
					case 1: {
						numView.setText("1");
						strView.setText(R.string.sixSpace);
						break;
					}
					case 2: {
						numView.setText("2");
						strView.setText("ABC");
						break;
					}
					case 3: {
						numView.setText("3");
						strView.setText("DEF ");
						break;
					}
					case 4: {
						numView.setText("4");
						strView.setText("GHI ");
						break;
					}
					case 5: {
						numView.setText("5");
						strView.setText("JKL");
						break;
					}
					case 6: {
						numView.setText("6");
						strView.setText("MNO ");
						break;
					}
					case 7: {
						numView.setText("7");
						strView.setText("PQRS");
						break;
					}
					case 8: {
						numView.setText("8");
						strView.setText("TUV");
						break;
					}
					case 9: {
						numView.setText("9");
						strView.setText("WXYZ");
						break;
					}
					case 10: {
						numView.setText("*");
						strView.setText(R.string.sixSpace);
						break;
					}
					case 11: {
						numView.setText("0");
						strView.setText(" +");
						strView.setTextColor(Color.WHITE);
						break;
					}
					case 12: {
						numView.setText("#");
						strView.setText(R.string.sixSpace);
						break;
					}
				}
				index++;
			}
		}

		// The pad starts scaled to zero and gone, so showKeyPad's animation grows it from nothing
		// to full size.
		keyPadLayout.setScaleY(0);
		keyPadLayout.setScaleX(0);



		final LinearLayout closeDTMFLayout = (LinearLayout) this.findViewById(R.id.llCloseKeyPad);
		closeDTMFLayout.setOnClickListener(new CallFrameClickListener(this));

		keyPadLayout.setVisibility(View.GONE);


		// post queues the loader on the UI thread to run after onCreate returns, once the picture
		// view is attached.
		calleePictureView.post(new CallImageLoader(this));



		qualityBar = (LinearLayout) this.findViewById(R.id.quality_bar);
		// The quality bar stays hidden until the "connected" status arrives; INVISIBLE keeps its
		// space in the layout.
		qualityBar.setVisibility(View.INVISIBLE);
		linkQualityView = (TextView) this.findViewById(R.id.link_quality);
		linkQualityImage = (ImageView) this.findViewById(R.id.link_quality_image);

		soundControlButton = (ImageView) this.findViewById(R.id.sound_control_button);
		soundControlPanel = (LinearLayout) this.findViewById(R.id.sound_control_panel);

		this.endCallButtonSpace = (LinearLayout) this.findViewById(R.id.endcall_button_space);
		this.acceptDeclineButtonSpace = (LinearLayout) this.findViewById(R.id.accept_decline_button_space);

		this.statusView = (TextView) this.findViewById(R.id.statustview);
		this.timerView = (TextView) this.findViewById(R.id.timertview);
		this.numberView = (TextView) this.findViewById(R.id.numtview);
		this.nameView = (TextView) this.findViewById(R.id.nametview);
		this.enterNumberView = (TextView) this.findViewById(R.id.enternumber);
		this.contactImage = (ImageView) this.findViewById(R.id.contact_image);

		this.muteButton = (ToggleButton) this.findViewById(R.id.mute_button);
		this.muteButton.setOnCheckedChangeListener(new CallFrameMuteListener(this));

		this.bluetoothButton = (ToggleButton) this.findViewById(R.id.bluetooth_button);
		this.bluetoothButton.setOnCheckedChangeListener(new CallFrameBluetoothListener(this));
		
		this.speakerButton = (ToggleButton) this.findViewById(R.id.speaker_button);
		this.speakerButton.setOnCheckedChangeListener(new CallFrameSpeakerListener(this));

		this.soundButton = (ToggleButton) this.findViewById(R.id.sound_button);
		this.soundButton.setOnCheckedChangeListener(new CallFrameSoundListener(this));
		

		this.muteButtonBack = (LinearLayout) this.findViewById(R.id.mute_button_back);
		this.bluetoothButtonBack = (LinearLayout) this.findViewById(R.id.bluetooth_button_back);
		this.speakerButtonBack = (LinearLayout) this.findViewById(R.id.speaker_button_back);
		this.soundButtonBack = (LinearLayout) this.findViewById(R.id.sound_button_back);

		// The input seek bar uses id in_control and the output one out_control; resetControlColor
		// and setControlColorGreen tell them apart by exactly these ids.
		SeekBar inputGain = (SeekBar) this.findViewById(R.id.in_control);
		inputGain.setOnSeekBarChangeListener(new TerVoiceGainSeekListener(this));
		SeekBar outputGain = (SeekBar) this.findViewById(R.id.out_control);
		outputGain.setOnSeekBarChangeListener(new OrgVoiceGainSeekListener(this));

		linkQualityView.setVisibility(View.GONE);
		linkQualityImage.setVisibility(View.GONE);

		
		
		muteButton.setVisibility(View.VISIBLE);
		speakerButton.setVisibility(View.VISIBLE);
		bluetoothButton.setVisibility(View.VISIBLE);
		// The sound toggle and its background are hidden, while mute, speaker and Bluetooth are
		// shown.
		soundButton.setVisibility(View.GONE);

		muteButtonBack.setVisibility(View.VISIBLE);
		speakerButtonBack.setVisibility(View.VISIBLE);
		bluetoothButtonBack.setVisibility(View.VISIBLE);
		soundButtonBack.setVisibility(View.GONE);

		toneGenerator = new TonePlayer();
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
		// Accept/decline is the default; the from_dialer extra read below switches outgoing calls
		// to the end-call row.
		this.acceptDeclineButtonSpace.setVisibility(View.VISIBLE);
		this.endCallButtonSpace.setVisibility(View.GONE);

		LocalBroadcastManager.getInstance(CallFrameGUIActivity.this).registerReceiver(dialerReceiver,
				new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		IntentFilter filter = new IntentFilter();
		// Maximum priority only matters for ordered broadcasts, where this receiver is then
		// offered the intent first.
		filter.setPriority(Integer.MAX_VALUE);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);

		// Registered on the activity context and unregistered in onDestroy; it must be registered
		// before any Bluetooth event can reach the toggle.
		registerReceiver(bluetoothReceiver, filter);


			try {
				
				
				Intent intent = getIntent();
				String from = intent.getStringExtra("from_dialer");
				if(from != null) {
					// Incoming calls bind the volume keys to the ring stream. Outgoing calls bind
					// them to the voice call stream and check for a headset at once. connectedFlag
					// is still false here, so the mode changes only if a headset is connected.
					if(from.compareTo("incoming") == 0) {
						statusView.setText(getString(R.string.incoming_call));
						this.setVolumeControlStream(AudioManager.STREAM_RING);
						
						this.findViewById(R.id.endcall_button_space).setVisibility(View.INVISIBLE);
						this.findViewById(R.id.accept_decline_button_space).setVisibility(View.VISIBLE);
					} else if(from.compareTo("outgoing") == 0) {
						statusView.setText(getString(R.string.calling));
						this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
						
						this.findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
						this.findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
						checkBluetoothA2dp();
					}
				}
				// A callee that rang or answered at once did so before this screen's receiver was up
				CallState state = SIPProvider.callState;
				if (state == CallState._183_PROGRESS || state == CallState.CONNECTED) {
					dialerReceiver.onReceive(this, new Intent().putExtra("display_status",
							getString(state == CallState.CONNECTED ? R.string.connected : R.string.call_progressing)));
				}

				phoneNumber = intent.getStringExtra("number");
				numberView.setText(phoneNumber);
				

				// With no contact found, the name falls back to the "unknown" string.
				String name = ContactLookup.getContactName(this, phoneNumber);
				if (name == null) {
					name = getString(R.string.unknown);
				}
				
				// When the number matches the configured support extension, the support label
				// replaces the name and the number line is blanked.
				if(SIPProvider.getConfig().SUPPORT_EXTENSION !=null && SIPProvider.getConfig().SUPPORT_EXTENSION.length>1){
					if( SIPProvider.getConfig().SUPPORT_EXTENSION.toString().equals(phoneNumber)){
						name = getString(R.string.support);
						numberView.setText("");
					}
				}
				
				nameView.setText(name);

				// The decoded bitmap is tried first, then the photo URI. If both are missing, the
				// layout's default image stays.
				Bitmap pic = ContactLookup.getContactPhoto(this, phoneNumber);
				if (pic == null) {
					Uri picUri = ContactLookup.getPhotoUri(this, phoneNumber);
					if (picUri != null) {
						contactImage.setImageURI(picUri);
					}
				} else {
					contactImage.setImageBitmap(pic);
				}
				
				
				
				// A failure creating the wake lock is swallowed, leaving wakeLock null;
				// acquireLocks and onDestroy then skip it.
				PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
				try{
					wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MobileDialer:call");
				}catch(Exception exc){}
												
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

				// With fromDialogue true, the call is answered at once by sending the same accept
				// action as the accept button.
				if (intent.getBooleanExtra("fromDialogue", false)) {
					sendDialerAction("from_call", "accept");
				}
				
				// Must run after sensorManager, proximitySensor and wakeLock are set above, since
				// acquireLocks uses all three.
				acquireLocks();
				
				
				
				// Holds music_pause_request_flag, which tells onDestroy whether this screen paused
				// music and should resume it.
				preferences = this.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
				
				
				
				// Music is paused through the music service command broadcast. The flag is written
				// with commit, so it is stored before the call goes on.
				if(audioManager.isMusicActive()) {
			    	Intent broadcast = new Intent("com.android.music.musicservicecommand");
			    	broadcast.putExtra("command", "pause");
			    	this.sendBroadcast(broadcast);
					
					preferences.edit().putBoolean("music_pause_request_flag", true).commit();
				}
				
			} catch(Exception exc) {
				Logger.error(exc);
			}

	}



	// Despite its name, this checks the headset profile rather than A2DP. With a headset
	// connected, it switches to MODE_IN_COMMUNICATION, turns on SCO and checks the toggle. Without
	// one, it unchecks the toggle and sets MODE_IN_COMMUNICATION only once the call is connected.
	private void checkBluetoothA2dp() {
		boolean bluetoothConnected = false;
		Logger.debug("CallFrameGuiActivity: checking Bluetooth A2DP: OFF");

		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		if (defaultAdapter != null && defaultAdapter.isEnabled()
				&& defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
			bluetoothConnected = true;
		}
		if (bluetoothConnected) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();
			Logger.info("CallFrameGuiActivity Outgoing Call Starting BluetoothSCO: changing Audio Mode to  %s", "MODE_IN_COMMUNICATION");
			bluetoothButton.setChecked(true);
		} else {
			if(connectedFlag){
			Logger.debug("CallFrameGuiActivity Outgoing Call changing Audio Mode to  %s", "MODE_IN_COMMUNICATION");
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			bluetoothButton.setChecked(false);
		}
	}

	// Key pad index 10 is '*', 11 is '0' and 12 is '#'; the tone player uses 10 for '*' and 11 for '#'
	private static void sendDigit(CallFrameGUIActivity callFrameGUIActivity, int index) {
		// Maps a key pad index to the DTMF character and the tone number. Example: index 12 gives
		// word "#" and tone 11; index 11 gives "0" and tone 0.
		String word = null;
		String digit = null;


		// Any index up to 9 maps to itself, so 5 gives "5" and tone 5. Indices above 12 fall to
		// the default case: an empty word and tone 0.
		if (index <= 9) {
			digit = Integer.toString(index);
			word = digit;
		} else {
			switch(index) {
				case 10: {
					word = "*";
					index = 10;
					break;
				}
				case 11: {
					word = "0";
					index = 0;
					break;
				}
				case 12: {
					word = "#";
					index = 11;
					break;
				}
				default: {
					word = "";
					index = 0;
				}
			}
		}

		// DTMF goes to the dialer side first, then the digit is shown and the local tone played;
		// all three use the mapped values from above.
		callFrameGUIActivity.sendDialerAction("send_dtmf", word);
		Logger.debug("digit:  %s", word);

		// Key pad digits go to digitsView, while onClick's digit buttons append to enterNumberView
		// instead.
		callFrameGUIActivity.digitsView.insertText(word);


		callFrameGUIActivity.toneGenerator.playTone(index);
	}
	
	// Builds the intent through IntentFactory with the type as extra key and the action as its
	// value. LocalBroadcastManager delivers it only inside this app's process.
	private void sendDialerAction(String type, String action) {
		Intent intent = IntentFactory.createIntentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent", type, action);
		LocalBroadcastManager.getInstance(CallFrameGUIActivity.this).sendBroadcast(intent);
	}



	// Dispatches on view id. Each digit button sends DTMF, appends to enterNumberView and plays
	// the tone number sendDigit would use, with '*' as 10 and '#' as 11.
	public void onClick(View v) {


		int id = v.getId();
		switch(id) {

			case R.id.cp_one:
				sendDialerAction("send_dtmf", "1");
				this.enterNumberView.setText(this.enterNumberView.getText().toString() + "1");
				
				toneGenerator.playTone(1);
				break;
			case R.id.cp_two:
				sendDialerAction("send_dtmf", "2");
				this.enterNumberView.setText(this.enterNumberView.getText().toString() + "2");
				
				toneGenerator.playTone(2);
				break;
			case R.id.cp_three:
				sendDialerAction("send_dtmf", "3");
				this.enterNumberView.setText(this.enterNumberView.getText().toString() + "3");
				
				toneGenerator.playTone(3);
				break;
			case R.id.cp_four:
				sendDialerAction("send_dtmf", "4");
				this.enterNumberView.setText(this.enterNumberView.getText().toString() + "4");
				
				toneGenerator.playTone(4);
				break;
			case R.id.cp_five:
				sendDialerAction("send_dtmf", "5");
				this.enterNumberView.setText(this.enterNumberView.getText().toString() + "5");
				
				toneGenerator.playTone(5);
				break;
			case R.id.cp_six:
				sendDialerAction("send_dtmf", "6");
				this.enterNumberView.setText(this.enterNumberView.getText().toString() + "6");
				
				toneGenerator.playTone(6);
				break;
			case R.id.cp_seven:
				sendDialerAction("send_dtmf", "7");
				this.enterNumberView.setText(this.enterNumberView.getText().toString() + "7");
				
				toneGenerator.playTone(7);
				break;
			case R.id.cp_eight:
				sendDialerAction("send_dtmf", "8");
				this.enterNumberView.setText(this.enterNumberView.getText().toString() + "8");
				
				toneGenerator.playTone(8);
				break;
			case R.id.cp_nine:
				sendDialerAction("send_dtmf", "9");
				this.enterNumberView.setText(this.enterNumberView.getText().toString() + "9");
				
				toneGenerator.playTone(9);
				break;
			case R.id.cp_hash:
				sendDialerAction("send_dtmf", "#");
				this.enterNumberView.setText(this.enterNumberView.getText().toString() + "#");
				
				toneGenerator.playTone(11);
				break;
			case R.id.cp_star:		
				sendDialerAction("send_dtmf", "*");
				this.enterNumberView.setText(this.enterNumberView.getText().toString() + "*");
				
				toneGenerator.playTone(10);
				break;
			case R.id.cp_zero:
				sendDialerAction("send_dtmf", "0");
				this.enterNumberView.setText(this.enterNumberView.getText().toString() + "0");

				toneGenerator.playTone(0);
				break;
				
				
				
				
			case R.id.accept_button:
				sendDialerAction("from_call", "accept");
				break;
			// End call and decline both go through rejectCall, which sends reject and closes the
			// screen after 200 ms.
			case R.id.endcall_button:
			case R.id.decline_button:
				rejectCall();
				break;
			// The gain button and the panel's close button share one toggle; soundPanelShown flips
			// after each press, so either button opens or closes the panel.
			case R.id.sound_control_button:
			case R.id.close_button:
				if(!soundPanelShown){
					soundControlButton.setImageDrawable(getResources().getDrawable(R.drawable.gain_on));
					soundControlPanel.setVisibility(View.VISIBLE);
				} else {
					soundControlButton.setImageDrawable(getResources().getDrawable(R.drawable.gain_off));
					soundControlPanel.setVisibility(View.GONE);
				}
				soundPanelShown = !soundPanelShown;
				break;
		}
	}
	
	// Rates the link from RTP counters gathered since the previous sample. With no packets at all,
	// it shows the network error and busy icon and leaves the counters as they are. Otherwise it
	// derives a missing value, resets both counters and picks good, medium or poor.
	private void updateQualityBar() {
		try {
			if (RtpReceiver.getPacketCount() == 0) {
				linkQualityView.setText(getString(R.string.quality_network_error));
				linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
			} else {
				// Example: 150 missing frames gives 30, which shows as medium. Up to 20 is good,
				// and above 40 is poor.
				int missingPercent = RtpReceiver.getMissingFrameCount() / 5;
				// Both counters are reset, so each sample covers only the frames since the
				// previous one. Integer division truncates: 104 missing frames gives 20, which
				// still counts as good.
				RtpReceiver.resetMissingFrameCount();
				RtpReceiver.resetPacketCount();
				
				Logger.verbose("missing percentage is  %s", missingPercent);
				
				if (missingPercent <= 20) {
					linkQualityView.setText(getString(R.string.quality_good));
					linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
				} else if (missingPercent <= 40) {
					linkQualityView.setText(getString(R.string.quality_medium));
					linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
				} else {
					linkQualityView.setText(getString(R.string.quality_poor));
					linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
				}
				linkQualityView.setVisibility(View.VISIBLE);
				linkQualityImage.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// The volume stream and audio focus are returned first, then both receivers are dropped so
		// no late broadcast touches views being torn down.
		setVolumeControlStream(savedVolumeStream);
		audioManager.abandonAudioFocus(null);

		inCall = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
		unregisterReceiver(bluetoothReceiver);

		// Each toggle still checked gets its matching stop action, so speaker, mute and Bluetooth
		// do not stay on after the screen closes.
		if (speakerButton.isChecked()) {
			sendDialerAction("from_call", "stop_speaker");
		}
		if (muteButton.isChecked()) {
			sendDialerAction("from_call", "stop_mute");
		}
		if (bluetoothButton.isChecked()) {
			sendDialerAction("from_call", "stop_bluetooth");
		}
		
			// Whichever branch runs, the mode ends as MODE_NORMAL; SCO is turned off only when it
			// is on.
			if (audioManager.isBluetoothScoOn()) {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
				audioManager.setMode(AudioManager.MODE_NORMAL);
				Logger.info("CallFrameGUIACtivityAppRTC Stopping BlueToothSCO:Ondestroy(): : LAST STATUS: SCO : AUDIO set mode: MODE_NORMAL");
	
			} else {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
			
	
		
		// Stops the proximity callbacks registered in acquireLocks.
		sensorManager.unregisterListener(this);
		
		if (wakeLock != null) {
			if(wakeLock.isHeld()){
				wakeLock.release();
			}
		}
		
		if(wifiLock!= null && wifiLock.isHeld()){
			wifiLock.release();
		}
		// Music is resumed only if onCreate paused it, and the flag is cleared so a later call
		// does not resume it a second time.
		if (preferences.getBoolean("music_pause_request_flag", false)) {
			Logger.verbose("On sendBroadcastPlayMusic");
			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "play");
			this.sendBroadcast(intent);
			preferences.edit().putBoolean("music_pause_request_flag", false).commit();
		}
		

		super.onDestroy();
	}


	

	// getNumber maps the key to its dial character or 0. Dial keys, back, call, end call and
	// delete are consumed by returning true, so back hides the key pad instead of closing the
	// screen. Every other key returns false and gets default handling.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		char key = KeyCharacterMap.load(
				   event.getDeviceId()).getNumber(keyCode);
		
		if (key >= '0' && key <= '9' || key == '#' || key== '*') {
			// Dial pad keys are consumed without further action
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideKeyPadAnimated();
		} else if (keyCode == KeyEvent.KEYCODE_CALL) {
			sendDialerAction("from_call", "accept");
		} else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
			rejectCall();
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		} else {
			return false;
		}
		return true;
	}

	// With extras, incoming_call "accept" answers the call and running_call "accept" re-runs
	// onResume. Any other or null value under either key rejects the call; for example
	// incoming_call "decline" reaches rejectCall. No extras, or neither key, changes nothing.
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		if (extras.containsKey("app.intent.incoming_call")) {
			String incoming = extras.getString("app.intent.incoming_call");
			if (incoming != null) {
				if (incoming.equals("accept")) {
					sendDialerAction("from_call", "accept");
					return;
				}
			}
		} else if (extras.containsKey("app.intent.running_call")) {
			String running = extras.getString("app.intent.running_call");
			if (running != null) {
				if (running.equals("accept")) {
					// Calling onResume directly re-runs its checks: the screen finishes if the
					// call state is READY, and any pending Bluetooth check runs.
					onResume();
					return;
				}
			}
		} else {
			return;
		}
		rejectCall();
	}





	// keyPadShown is cleared before the 200 ms shrink. The end listener hides the pad only if it
	// is still not shown, so calling showKeyPad during the animation keeps it visible.
	private void hideKeyPadAnimated() {

		keyPadShown = false;
		keyPadLayout.animate().scaleY(0).scaleX(0).setDuration(200).setListener(new Animator.AnimatorListener() {
			public void onAnimationCancel(Animator animation) { }
			public void onAnimationRepeat(Animator animation) { }
			public void onAnimationStart(Animator animation) { }
			public void onAnimationEnd(Animator animation) {
				if (!keyPadShown) {
					keyPadLayout.setVisibility(View.GONE);
				}
			}
		});
	}
	
	// Binds the volume keys to the voice call stream and swaps accept/decline for the end-call
	// row.
	private void showConnectedControls() {
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		this.findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
	}

	
	
	//****************** Proximity sensor */

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	// Proximity readings above 0 count as far: fullscreen is cleared and the content is shown. A
	// reading of 0 counts as near: the window goes fullscreen and the root content view is hidden.
	@Override
	public void onSensorChanged(SensorEvent event) {


		Window w = getWindow();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		ViewGroup contentParent = (ViewGroup) w.getDecorView().findViewById(android.R.id.content);

		View someView = contentParent.getChildAt(0); //Get the 'host' for your view hierarchy

		if (event.values[0] > 0) {
			// Nothing near the sensor: leave fullscreen and show the content
			lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			someView.setVisibility(View.VISIBLE); //Set View to VISIBLE.
		} else {
			// Something near the sensor: go fullscreen and hide the content
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			someView.setVisibility(View.INVISIBLE); //Set View to INVISIBLE.
		}

		w.setAttributes(lp);


	}

	// Only opens the key pad; the view argument is passed on and not used.
	public void handleDTMF(final View v) {
		showKeyPad(v);
	}

	// Made visible before the animation starts, so the growth from scale 0 to 1 over 200 ms can be
	// seen.
	public void showKeyPad(View v) {
		keyPadShown = true;
		keyPadLayout.setVisibility(View.VISIBLE);
		keyPadLayout.animate().scaleY(1).scaleX(1).setDuration(200);
	}


	

	boolean keyPadShown = false;
		
	// Request code 100 is the enable-Bluetooth request from toggleBluetooth. Approval retries the
	// toggle with the adapter now on; refusal unchecks the toggle.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				toggleBluetooth(true);
			} else {
				bluetoothButton.setChecked(false);
			}
		}
	}

	// Turning on with the adapter off first asks the user to enable it, and the answer comes back
	// through onActivityResult. With the adapter on, it queries the headset profile proxy
	// asynchronously and counts connected devices. Turning off sends stop_bluetooth. A null
	// adapter throws here, and the exception is caught and logged.
	void toggleBluetooth(boolean bool) {
		try {
			if (bool) {
				if (!bluetoothAdapter.isEnabled()) {
					Intent enableRequestBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableRequestBTon, 100);
				} else {
					BluetoothProfile.ServiceListener mBluetoothProfileServiceListener = new BluetoothProfile.ServiceListener() {
						@Override
						public void onServiceDisconnected(int profile) {
							if (profile == BluetoothProfile.HEADSET) {
								headset = null;
							}
						}

						public void onServiceConnected(int profile, BluetoothProfile proxy) {
							if (profile == BluetoothProfile.HEADSET) {
								try {

									headset = (BluetoothHeadset) proxy;
									Logger.debug("Enters in is checked");

										// Without BLUETOOTH_CONNECT, it returns before the device
										// list is read, so nothing is sent and the toggle stays as
										// it is.
										if (ContextCompat.checkSelfPermission(CallFrameGUIActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
											return;
										}
									List<BluetoothDevice> devices = headset.getConnectedDevices();
									// The proxy is needed only for this one device-list query, so
									// it is closed right after the list is read.
									bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
									Logger.debug("Connected headset count :  %s", devices.size());
									connectedHeadsetCount = devices.size();
									Logger.debug("Connected headset count var:  %s", connectedHeadsetCount);
									if (connectedHeadsetCount == 1) {
										Toast.makeText(CallFrameGUIActivity.this,
														getString(R.string.bluetooth_on), Toast.LENGTH_SHORT)
												.show();
										sendDialerAction("from_call", "start_bluetooth");
									} else {
										// With zero or several connected headsets, the settings
										// screen opens and the flag makes onResume count again
										// when the user comes back.
										pendingBluetoothCheck = true;
										Intent intent = new Intent();
										intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
										startActivity(intent);
									}

								} catch (Exception er) {
									Logger.error(er);
								}
							}
						}
					};
					// Count the connected headsets through the headset profile proxy
					bluetoothAdapter.getProfileProxy(this, mBluetoothProfileServiceListener, BluetoothProfile.HEADSET);
				}
			} else {
				Toast.makeText(this, getString(R.string.bluetooth_off), Toast.LENGTH_SHORT).show();
				sendDialerAction("from_call", "stop_bluetooth");
			}
		} catch (Exception e) {

			Logger.error(e);
		}
	}

	
	
	// Sends reject, hides the quality bar and finishes after 200 ms through the shared handler.
	private void rejectCall() {
		sendDialerAction("from_call", "reject");
		
			qualityBar.setVisibility(View.INVISIBLE);
			handler.postDelayed(new FinishActivityRunnable(), 200L);
		
	}

	// Closes the outer activity; posted with a delay by rejectCall and finishActivity.
	private final class FinishActivityRunnable implements Runnable {
		FinishActivityRunnable() {}
		
		public void run() {
			CallFrameGUIActivity.this.finish();
		}
	}
	
	// Same close path as rejectCall, but without sending reject, for calls the dialer side already
	// ended.
	private void finishActivity() {
		qualityBar.setVisibility(View.INVISIBLE);
		handler.postDelayed(new FinishActivityRunnable(), 200L);
	}
	

	// Sends the matching speaker action and records it in the static speakerOn, so both always
	// reflect the last request.
	void setSpeakerState(boolean on) {
		if (on) {
			sendDialerAction("from_call", "start_speaker");
			speakerOn = true;
		} else {
			sendDialerAction("from_call", "stop_speaker");
			speakerOn = false;
		}
		

		
	}
	

	// Registers the proximity listener on the UI handler and takes the wake lock if it exists. It
	// adds window flags that show the screen over the keyguard and keep it on, then takes a full
	// Wi-Fi lock. A Wi-Fi lock failure is only logged as a warning.
	public void acquireLocks() {
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
		if (wakeLock != null) {
			wakeLock.acquire();
		}

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
			wifiLock.acquire();
		} catch (Exception e) {
			Logger.warning(e, "WifiLock: ");
		}
		
	}

	
	
	// Remembers the speaker state, forces the speaker off for Bluetooth and disables the speaker
	// toggle's background layout.
	void saveSpeakerStateForBluetooth() {
		savedSpeakerOn = speakerOn;
		speakerOn = false;
		setSpeakerState(speakerOn);
		findViewById(R.id.speaker_button_back).setEnabled(false);
	}
	
	// Reverses saveSpeakerStateForBluetooth by resending the saved speaker state and enabling the
	// speaker control again.
	void restoreSpeakerStateAfterBluetooth() {
		speakerOn = savedSpeakerOn;
		setSpeakerState(speakerOn);
		findViewById(R.id.speaker_button_back).setEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A READY call state means no call is in progress, so the screen closes right away.
		if (SIPProvider.callState == CallState.READY){
				finish();
				return;
		}

		// Returning from Bluetooth settings with the adapter on counts headsets again. Exactly one
		// starts Bluetooth; any other count shows a toast, sends stop_bluetooth and unchecks the
		// toggle.
		if (pendingBluetoothCheck && bluetoothAdapter.isEnabled()) {
			BluetoothProfile.ServiceListener mBluetoothProfileServiceListener = new BluetoothProfile.ServiceListener() {
				@Override
				public void onServiceDisconnected(int profile) {
					if (profile == BluetoothProfile.HEADSET) {
						headset = null;
					}
				}

				@SuppressLint("NewApi")
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					if (profile == BluetoothProfile.HEADSET) {
						try {
							
							headset = (BluetoothHeadset) proxy;
							Logger.debug("Enters");

								if (ContextCompat.checkSelfPermission(CallFrameGUIActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
									return;
								}
							List<BluetoothDevice> devices = headset.getConnectedDevices();
							bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
							Logger.debug("Connected headset count :  %s", devices.size());
							connectedHeadsetCount = devices.size();
							if (connectedHeadsetCount == 1) {
								Toast.makeText(CallFrameGUIActivity.this, R.string.bluetooth_on, Toast.LENGTH_LONG)
										.show();
								sendDialerAction("from_call", "start_bluetooth");
							} else {
								Toast.makeText(CallFrameGUIActivity.this, R.string.no_connected_device, Toast.LENGTH_LONG).show();
								sendDialerAction("from_call", "stop_bluetooth");
								bluetoothButton.setChecked(false);
							}

						} catch (Exception er) {
							Logger.error(er);
						}
					}
				}
			};

			// Count the connected headsets through the headset profile proxy
			bluetoothAdapter.getProfileProxy(this, mBluetoothProfileServiceListener, BluetoothProfile.HEADSET);
		} else if (pendingBluetoothCheck && !bluetoothAdapter.isEnabled()) {
			bluetoothButton.setChecked(false);
		}
		// Cleared on every resume, so the recount runs once per trip to the settings screen.
		pendingBluetoothCheck = false;


	}



	// Static wrapper over the private sendDigit; the index follows onCreate's key pad numbering
	// from 1 to 12.
	public static void pressDigit(CallFrameGUIActivity activity, int digit) {
		CallFrameGUIActivity.sendDigit(activity, digit);
	}
	// A checked mute toggle sends start_mute and an unchecked one sends stop_mute.
	static void setMuteAction(CallFrameGUIActivity activity, boolean isChecked) {
		activity.sendDialerAction("from_call", (isChecked) ? "start_mute" : "stop_mute");
	}
	// The mapping is reversed here: a checked sound toggle sends stop_sound and an unchecked one
	// sends start_sound.
	static void setSoundAction(CallFrameGUIActivity activity, boolean isChecked) {
		activity.sendDialerAction("from_call", (isChecked) ?  "stop_sound" : "start_sound");
	}
	// Turns the last highlighted gain label white by looking up its id by resource name at run
	// time. Example: in_control with the stored name "in_control_3" whitens that label. A null
	// name is skipped.
	static void resetControlColor(CallFrameGUIActivity activity, SeekBar seekBar) {
		String controlId;
		if (seekBar.getId() == R.id.in_control) {
			controlId = activity.inControlId;
		} else {
			controlId = activity.outControlId;
		}
		if (controlId != null) {
			((TextView)activity.findViewById(activity.getResources().getIdentifier(controlId, "id", activity.getPackageName()))).setTextColor(Color.WHITE);
		}
	}
	// Stores the label name for the given progress, then turns that label green. Example:
	// out_control at progress 4 stores and greens "out_control_4". Running resetControlColor first
	// moves the highlight from the old label to this one.
	static void setControlColorGreen(CallFrameGUIActivity activity, SeekBar seekBar, int progress) {
		String controlId;
		if (seekBar.getId() == R.id.in_control) {
			activity.inControlId = controlId = "in_control_" + progress;
		} else {
			activity.outControlId = controlId = "out_control_" + progress;
		}
		((TextView)activity.findViewById(activity.getResources().getIdentifier(controlId, "id", activity.getPackageName()))).setTextColor(Color.GREEN);
	}
	// Static entry to the private hideKeyPadAnimated, with the same 200 ms shrink.
	public static void hideKeyPadStatic(CallFrameGUIActivity activity) {
		activity.hideKeyPadAnimated();
	}
}
