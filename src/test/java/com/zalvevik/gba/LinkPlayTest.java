/*
 * Tests link play from the game screen's options menu: several local consoles in one Link, Wi-Fi
 * joins against a LinkPeer on the loopback address, the Bluetooth device picker, and joining from
 * an NFC message. pick, join and press act on the newest alert dialog and run the main looper
 * around each click, so the dialog from each step is up before the next step looks for it. Peers
 * and sockets are closed in finally blocks alongside Games.finish, so no connection or thread
 * outlives a test.
 */
package com.zalvevik.gba;

import static com.zalvevik.gba.Games.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvevik.gba.linkpeer.LinkPeer;
import com.zalvevik.gbafree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkPlayTest {

  /** Taps the entry with this label in the menu dialog on top. */
  private static void pick(int label) {
    // Idles first, so a dialog posted by the previous action is showing before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The entry is found by its text among the dialog's items.
    shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(text(label)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Joins over Wi-Fi through the menu and the address dialog; returns the connecting dialog. */
  private static Dialog join(EmulatorActivity activity, String address, int port) {
    activity.openOptionsMenu();
    pick(R.string.link_remote);
    pick(R.string.wifi_client);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.ip_address)).setText(address);
    ((EditText) dialog.findViewById(R.id.port)).setText(String.valueOf(port));
    // The positive button starts the connection; the returned dialog is whatever the click put up
    // last.
    press(DialogInterface.BUTTON_POSITIVE);
    return ShadowDialog.getLatestDialog();
  }

  private static void press(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean alertSays(int message) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // String.valueOf turns a missing message into "null", which matches no resource text, instead
    // of throwing.
    return dialog != null && dialog.isShowing()
        && text(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
  }

  @Test
  public void localLinkOpensSwitchesAndClosesConsoles() throws Exception {
    // The second ROM is written before start, so the file browser result below can point at it.
    File other = Games.writeRom(Games.romDir(), "other.gba", "OTHE");
    ActivityController<EmulatorActivity> controller =
        Games.start(Games.writeRom(Games.romDir(), "local.gba", "LOCE"));
    EmulatorActivity activity = controller.get();
    List<Console> consoles = Link.getInstance().getConsoles();
    try {
      activity.openOptionsMenu();
      pick(R.string.link_local);
      // Item 0 of the local link dialog opens another console on the same ROM, which becomes
      // current; the hash check shows that both loaded the same file.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      assertEquals(2, consoles.size());
      assertSame(consoles.get(1), Link.getInstance().currentConsole);
      assertEquals(consoles.get(0).getRomHash(), consoles.get(1).getRomHash());
      assertEquals(text(R.string.console_number, 2), ShadowToast.getTextOfLatestToast());

      activity.openOptionsMenu();
      pick(R.string.link_local);
      // The neutral button opens the file browser to pick a different ROM for the next console.
      press(DialogInterface.BUTTON_NEUTRAL);
      Intent browse = shadowOf(activity).getNextStartedActivity();
      assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
      shadowOf(activity).receiveResult(browse, Activity.RESULT_OK,
          new Intent().setData(Uri.fromFile(other)));
      // The third console loads asynchronously after the result arrives.
      Games.waitFor(() -> consoles.size() == 3);
      assertEquals("other", Link.getInstance().currentConsole.getRomName());
      assertEquals(text(R.string.console_number, 3), ShadowToast.getTextOfLatestToast());

      activity.openOptionsMenu();
      pick(R.string.switch_console);
      // Item 1 switches to the second console, consoles.get(1), which the close below then
      // removes.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
      Console closed = consoles.get(1);
      assertSame(closed, Link.getInstance().currentConsole);

      activity.openOptionsMenu();
      pick(R.string.close);
      // Close asks for confirmation; after it, the list shrinks and the current console falls back
      // to the first one.
      press(DialogInterface.BUTTON_POSITIVE);
      assertEquals(2, consoles.size());
      assertFalse(consoles.contains(closed));
      assertSame(consoles.get(0), Link.getInstance().currentConsole);
    } finally {
      Games.finish(controller);
    }
  }

  @Test
  public void wifiClientConnectsExchangesKeysAndDisconnects() throws Exception {
    ActivityController<EmulatorActivity> controller =
        Games.start(Games.writeRom(Games.romDir(), "wifi.gba", "WIFE"));
    EmulatorActivity activity = controller.get();
    // The peer is given this console's ROM hash and file name, unlike the stranger below, which
    // makes the client ask for a ROM.
    LinkPeer peer = new LinkPeer(0, 6, Link.getInstance().currentConsole.getRomHash(), "wifi.gba");
    try {
      Dialog connecting = join(activity, "127.0.0.1", peer.getPort());
      // A ProgressDialog shows while connecting and is closed once the link is up.
      assertTrue(connecting instanceof ProgressDialog);
      // Keys go out only once the link is the input source; the second packet follows an answer.
      Games.waitFor(() -> peer.getKeyPackets() >= 2);
      assertFalse(connecting.isShowing());

      activity.openOptionsMenu();
      pick(R.string.link_disconnect);
      // Disconnecting from the menu ends the link, and the peer sees it as finished.
      Games.waitFor(peer::isFinished);
    } finally {
      peer.close();
      Games.finish(controller);
    }
  }

  @Test
  public void wifiClientReportsBadAddressOtherVersionShortPacketAndMissingRom() throws Exception {
    ActivityController<EmulatorActivity> controller =
        Games.start(Games.writeRom(Games.romDir(), "fail.gba", "FAIE"));
    EmulatorActivity activity = controller.get();
    // Built with 7 where the working peer uses 6; the client reports this one as incompatible.
    LinkPeer newer = new LinkPeer(0, 7, Link.getInstance().currentConsole.getRomHash(), "fail.gba");
    // Its hash matches no ROM here, so the client asks to load one.
    LinkPeer stranger = new LinkPeer(0, 6, "0123456789abcdef0123456789abcdef", "missing.gba");
    // a peer that reads the client's version and answers with a packet too short for its type
    ServerSocket shortPeer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (Socket socket = shortPeer.accept()) {
        // Reads the ten bytes the client sends first, and only then answers.
        new DataInputStream(socket.getInputStream()).readFully(new byte[10]);
        socket.getOutputStream().write(new byte[] {0, 0, 0, 1, 1});
        // Blocks until the client closes, so the connection stays open while the error is shown.
        socket.getInputStream().read();
      } catch (IOException e) {
        // the client hung up
      }
    }).start();
    try {
      // "1.2.3" is refused before any connection is made, with only a toast.
      join(activity, "1.2.3", newer.getPort());
      assertEquals(text(R.string.invalid_ip_address), ShadowToast.getTextOfLatestToast());

      join(activity, "127.0.0.1", newer.getPort());
      Games.waitFor(() -> alertSays(R.string.link_error_protocol_incompatible));

      join(activity, "127.0.0.1", shortPeer.getLocalPort());
      Games.waitFor(() -> alertSays(R.string.link_error_generic));

      join(activity, "127.0.0.1", stranger.getPort());
      Games.waitFor(() -> alertSays(R.string.link_load_rom_message));
      // Declining the ROM load ends the attempt, and the peer sees the link close.
      press(DialogInterface.BUTTON_NEGATIVE);
      Games.waitFor(stranger::isFinished);
    } finally {
      newer.close();
      stranger.close();
      shortPeer.close();
      Games.finish(controller);
    }
  }

  @Test
  public void bluetoothPickerReturnsPairedDeviceAndServersArePaid() throws Exception {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Bluetooth is enabled, with one paired device named Peer, before the screen starts.
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(device).setName("Peer");
    shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    ActivityController<EmulatorActivity> controller =
        Games.start(Games.writeRom(Games.romDir(), "blue.gba", "BLUE"));
    EmulatorActivity activity = controller.get();
    try {
      // Both server modes require the full version: each shows the full version prompt instead of
      // hosting.
      for (int server : new int[] {R.string.wifi_server, R.string.bluetooth_server}) {
        activity.openOptionsMenu();
        pick(R.string.link_remote);
        pick(server);
        assertTrue(alertSays(R.string.buy_full_link_remote));
      }

      activity.openOptionsMenu();
      pick(R.string.link_remote);
      pick(R.string.bluetooth_client);
      Intent picker = shadowOf(activity).getNextStartedActivity();
      BluetoothDeviceListActivity list =
          Robolectric.buildActivity(BluetoothDeviceListActivity.class, picker).setup().get();
      ListView paired = list.findViewById(R.id.paired_devices);
      // Paired rows read the name, a newline, then the address.
      assertEquals("Peer\n00:11:22:33:44:55", paired.getAdapter().getItem(0));
      shadowOf(paired).performItemClick(0);
      // Tapping a row finishes the picker, with the address in EXTRA_DEVICE_ADDRESS.
      assertTrue(list.isFinishing());
      Intent result = shadowOf(list).getResultIntent();
      assertEquals("00:11:22:33:44:55",
          result.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS));

      // Handing the picker result back starts a Bluetooth connection, shown by a progress dialog.
      shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
      Dialog connecting = ShadowDialog.getLatestDialog();
      assertTrue(connecting instanceof ProgressDialog && connecting.isShowing());
    } finally {
      Games.finish(controller);
    }
  }

  @Test
  public void nfcLinkMessageJoinsTheWifiPeer() throws Exception {
    // NFC is declared present before start, so the screen handles NDEF intents.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_NFC, true);
    ActivityController<EmulatorActivity> controller =
        Games.start(Games.writeRom(Games.romDir(), "nfc.gba", "NFCE"));
    LinkPeer peer = new LinkPeer(0, 6, Link.getInstance().currentConsole.getRomHash(), "nfc.gba");
    try {
      // The record is a URI that names the loopback address and the peer's port.
      NdefMessage message = new NdefMessage(
          NdefRecord.createUri("gbalink://127.0.0.1:" + peer.getPort()));
      // newIntent delivers the message to the screen that is already running, as a discovered NDEF
      // tag would.
      controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
          .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message}));
      // A key packet reaching the peer shows that the join completed.
      Games.waitFor(() -> peer.getKeyPackets() >= 1);
    } finally {
      peer.close();
      Games.finish(controller);
    }
  }
}
