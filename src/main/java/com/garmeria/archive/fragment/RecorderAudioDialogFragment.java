/*
 * Records microphone audio into a new 3GP file on external storage, plays it back and hands the
 * file path to a Callback when the user presses send. The five buttons get listeners only once
 * both storage-write and record-audio permissions are held, either at view creation or later in
 * onRequestPermissionsResult. startRecord sets pathSave and builds a MediaRecorder through
 * setupMediaRecorder, and stopRecord releases it; playRecord and stopPlay do the same for a
 * MediaPlayer. Enabling and disabling the buttons walks the user through start, stop, play and
 * send. setCallback must be called before send is pressed, because the send handler calls the
 * callback directly.
 */
package com.garmeria.archive.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garmeria.archive.R;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

public class RecorderAudioDialogFragment extends DialogFragment {

    private ImageButton btnStartRec, btnStopRec, btnPlayRec, btnStopPlay, btnSend;

    private MediaRecorder mediaRecorder;

    private MediaPlayer mediaPlayer;

    public static final int REQUEST_PERMISSION_CODE = 1000;

    /**
     * Starts empty, and send does nothing while it is empty. Each recording start replaces it with
     * a fresh random file name, so earlier recordings remain as separate files that this class
     * never deletes.
     */
    private String pathSave = "";

    private Callback callback;

    /**
     * The arguments bundle is empty. The callback is not carried in it, so callers must set it
     * with setCallback after creating the fragment.
     */
    public static RecorderAudioDialogFragment newInstance() {
        Bundle args = new Bundle();

        RecorderAudioDialogFragment fragment = new RecorderAudioDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public RecorderAudioDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_audio_recorder, container, false);
        // A transparent window background lets only the inflated layout show. requireNonNull
        // throws if the dialog has no window.
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        btnStartRec = view.findViewById(R.id.btn_start_rec);
        btnStopRec = view.findViewById(R.id.btn_stop_rec);
        btnPlayRec = view.findViewById(R.id.btn_play_rec);
        btnStopPlay = view.findViewById(R.id.btn_stop_play);
        btnSend = view.findViewById(R.id.btn_send);

        // Send stays disabled until stopRecord finishes a recording.
        btnSend.setEnabled(false);

        // When a permission is missing, no listeners are attached here. onRequestPermissionsResult
        // attaches them only after both permissions are granted, so on denial the buttons do
        // nothing.
        if (checkPermissionFromDevice()){
            addBtnListener();
        }else {
            requestPermission();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // To prevent dialog close on outside touched
        getDialog().setCanceledOnTouchOutside(false);
    }

    private void addBtnListener() {
        btnStartRec.setOnClickListener(this::startRecord);
        btnStopRec.setOnClickListener(this::stopRecord);
        btnPlayRec.setOnClickListener(this::playRecord);
        btnStopPlay.setOnClickListener(this::stopPlay);
        btnSend.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(pathSave)) {
                callback.result(pathSave);
            }
        });
    }

    /**
     * Start and play are re-enabled even when nothing is playing. With an active player, the
     * player is stopped and released, and a new recorder is then configured for the current
     * pathSave.
     */
    private void stopPlay(View view) {
        btnStartRec.setEnabled(true);
        btnPlayRec.setEnabled(true);
        if (mediaPlayer != null){
            Toast.makeText(requireContext(), "توقف پخش صدا...", Toast.LENGTH_SHORT).show();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            setupMediaRecorder();
        }
    }

    /**
     * Start, stop-record and play are disabled for the length of playback. The completion listener
     * re-enables play and start but does not release the player; only stopPlay or onDestroy
     * releases it.
     */
    private void playRecord(View view) {
        btnPlayRec.setEnabled(false);
        btnStartRec.setEnabled(false);
        btnStopRec.setEnabled(false);

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(pathSave);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing can play, so the player is dropped and the buttons are given back.
            mediaPlayer.release();
            mediaPlayer = null;
            btnPlayRec.setEnabled(true);
            btnStartRec.setEnabled(true);
            return;
        }

        mediaPlayer.start();

        mediaPlayer.setOnCompletionListener(mp -> {
            btnPlayRec.setEnabled(true);
            btnStartRec.setEnabled(true);
        });
        Toast.makeText(requireContext(), "در حال پخش صدا...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Acts only while a recorder exists. Send becomes available here, and the recorder is
     * released, so the next start must build a new one.
     */
    private void stopRecord(View view) {
        if (mediaRecorder != null){
            mediaRecorder.stop();
            btnPlayRec.setEnabled(true);
            btnStopPlay.setEnabled(true);
            btnStartRec.setEnabled(true);
            btnSend.setEnabled(true);

            mediaRecorder.release();
            mediaRecorder = null;

            Toast.makeText(requireContext(), "توقف ضبط صدا...", Toast.LENGTH_SHORT).show();
        }
    }

    private void startRecord(View view) {
        // Produces a path such as "<external storage root>/<random UUID>_audio_record.3gp". It
        // must be set before setupMediaRecorder, because setOutputFile reads pathSave.
        pathSave = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/" + UUID.randomUUID().toString() + "_audio_record.3gp";
        setupMediaRecorder();

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing records, so the recorder is dropped and the path is not offered to send.
            mediaRecorder.release();
            mediaRecorder = null;
            btnSend.setEnabled(false);
            return;
        }

        btnPlayRec.setEnabled(false);
        btnStopPlay.setEnabled(false);
        btnStartRec.setEnabled(false);
        btnStopRec.setEnabled(true);
        btnSend.setEnabled(false);

        Toast.makeText(requireContext(), "در حال ضبط صدا...", Toast.LENGTH_SHORT).show();
    }

    /**
     * MediaRecorder requires this call order: audio source, then output format, then encoder and
     * output file, all before prepare.
     */
    private void setupMediaRecorder() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(pathSave);
    }

    /**
     * Requesting through the fragment delivers the answer to this fragment's
     * onRequestPermissionsResult under REQUEST_PERMISSION_CODE.
     */
    private void requestPermission(){
        requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        }, REQUEST_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results carrying any other request code are passed to super and otherwise ignored.
        if (requestCode == REQUEST_PERMISSION_CODE){
            // grantResults follows the order given in requestPermission: WRITE_EXTERNAL_STORAGE,
            // then RECORD_AUDIO. Both are required.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                addBtnListener();
            }else{
                Toast.makeText(requireActivity(), "لطفا دسترسی های لازم را مجوز دهید", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true only when both permissions are already granted.
     */
    private boolean checkPermissionFromDevice(){
        int write_external_storage_result = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int record_audio_result = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.RECORD_AUDIO);
        return write_external_storage_result == PackageManager.PERMISSION_GRANTED &&
                record_audio_result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Releases whatever player or recorder is still held, for example when the dialog is closed
     * mid-recording, so the microphone and player are freed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Receives the absolute path of the most recent recording.
     */
    public interface Callback {
        void result(String result);
    }
}
