/*
 * Runs one SDK exchange over three transports and checks the same answers on each: connect, then
 * device information, then the KSN. The serial port goes through MfLink.spp. BLE goes through
 * Robolectric's GATT shadow, where RadioLink sits between the shadow and the SDK's callback and
 * hands each write to link.reader. The audio jack goes through ShadowLineOut for playback and a
 * ShadowAudioRecord source for recording, both bound to one MfStandInAudio by plugJack. Every
 * transport ends at link.reader, so exchange can assert identical values whatever carried them.
 */
package com.mf.mpos.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;

import com.mf.mpos.MfLink;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.reader.MfStandInAudio;
import com.mf.mpos.reader.MfStandInReader;
import com.mf.mpos.util.Misc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The same exchange (device information, then the KSN) over each link Controler.Init offers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MfTransportTest.ShadowLineOut.class)
public class MfTransportTest {
	MfLink link = new MfLink();

	/** AudioTrack's short writes are native; this hands them to the stand-in's jack. */
	@Implements(AudioTrack.class)
	public static class ShadowLineOut extends ShadowAudioTrack {
		/**
		 * Static because Robolectric builds the shadow itself; plugJack must set it before the SDK
		 * writes any audio, or the play call below throws a NullPointerException.
		 */
		static MfStandInAudio jack;

		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
			jack.play(data, off, size);
			// Reports the whole requested size as written, whatever play did with the samples.
			return size;
		}
	}

	@After
	public void tearDown() {
		link.close();
	}

	void exchange(String addr) throws Exception {
		// Set before connecting so the version read back below is the one asserted. addr goes to
		// connectPos unchanged: an address for SPP and BLE, the string "setBpsBase=1" for the
		// jack.
		link.reader.posVer = "V9";
		assertTrue(link.call(() -> Controler.connectPos(addr).bConnected));
		ReadPosInfoResult info = link.call(() -> Controler.ReadPosInfo2());
		assertEquals(CommEnum.COMMRET.NOERROR, info.commResult);
		assertEquals("MF20240001", info.sn);
		assertEquals("V9", info.posVer);
		assertEquals("standin", info.customInfo);
		assertEquals("1122334455667788", link.call(() -> Controler.GetCSwiperKsn()).padid);
	}

	@Test
	public void overSpp() throws Exception {
		link.spp();
		exchange(MfLink.ADDR);
	}

	@Test
	public void overBle() throws Exception {
		// Init comes first so the SDK uses BLE. The interceptor then runs when the SDK opens GATT
		// to MfLink.ADDR and builds what it will discover: service FFF0 with notify characteristic
		// FFF1 and its client configuration descriptor 2902, plus write characteristic FFF2.
		Controler.Init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.BLE);
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MfLink.ADDR)).setGattConnectionInterceptor(gatt -> {
			BluetoothGattService svc = new BluetoothGattService(uuid("FFF0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(uuid("FFF1"),
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
			tx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
			svc.addCharacteristic(tx);
			svc.addCharacteristic(new BluetoothGattCharacteristic(uuid("FFF2"),
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			ShadowBluetoothGatt g = shadowOf(gatt);
			g.addDiscoverableService(svc);
			g.allowCharacteristicNotification(tx);
			// RadioLink wraps the callback the SDK registered and is installed before
			// notifyConnection, so the connection event also passes through it.
			g.setGattCallback(new RadioLink(g.getGattCallback(), link.reader, tx));
			g.notifyConnection(MfLink.ADDR);
		});
		exchange(MfLink.ADDR);
	}

	static UUID uuid(String s) {
		// Expands a 16-bit id into the Bluetooth base UUID; for example "FFF1" gives
		// 0000FFF1-0000-1000-8000-00805F9B34FB.
		return UUID.fromString("0000" + s + "-0000-1000-8000-00805F9B34FB");
	}

	/**
	 * Plays the radio between the shadow and the SDK's callback: each event arrives a little later
	 * on another thread, as a real stack delivers it, and each write reaches the reader, whose
	 * answer comes back as notifications of 20 bytes.
	 */
	static class RadioLink extends BluetoothGattCallback {
		final BluetoothGattCallback app;
		final MfStandInReader reader;
		final BluetoothGattCharacteristic tx;
		/**
		 * A single thread, so events reach the SDK in the order they were queued, each after the
		 * 20 ms pause in later.
		 */
		final ExecutorService radio = Executors.newSingleThreadExecutor();

		RadioLink(BluetoothGattCallback app, MfStandInReader reader, BluetoothGattCharacteristic tx) {
			this.app = app;
			this.reader = reader;
			this.tx = tx;
		}

		void later(Runnable r) {
			radio.execute(() -> {
				Misc.Sleep(20);
				r.run();
			});
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			later(() -> app.onConnectionStateChange(g, status, state));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			later(() -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			later(() -> app.onDescriptorWrite(g, d, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			// The reader answers synchronously from the written bytes. The write acknowledgement
			// is queued before the answer's chunks, so the SDK sees its write complete before any
			// reply arrives. A 45-byte answer goes out as 20, 20 and 5 bytes; an empty one sends
			// no notification.
			byte[] answer = reader.feed(c.getValue());
			later(() -> app.onCharacteristicWrite(g, c, status));
			for (int i = 0; i < answer.length; i += 20) {
				byte[] part = Misc.getByteArray(answer, i, Math.min(20, answer.length - i));
				later(() -> {
					// tx is shared, so its value is set inside the same queued task that reports
					// it; on the single radio thread no other chunk can overwrite it in between.
					tx.setValue(part);
					app.onCharacteristicChanged(g, tx);
				});
			}
		}
	}

	/** Puts the reader behind the audio jack: what the phone plays reaches it, its answers are what the phone records. */
	public static MfStandInAudio plugJack(MfStandInReader reader) {
		// The static field ties ShadowLineOut to this jack, and the source provider makes each
		// AudioRecord read from jack.record.
		MfStandInAudio jack = new MfStandInAudio(reader);
		ShadowLineOut.jack = jack;
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				return jack.record(buf, off, size);
			}
		});
		return jack;
	}

	@Test
	public void overAudioJackAfterThePlugBroadcast() throws Exception {
		MfStandInAudio jack = plugJack(link.reader);
		Controler.Init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.AUDIO);
		Controler.listener = link.recorder(Controler.IControlerListener.class);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// Idling the main looper delivers the broadcast, after which the first recorded callback
		// must be device_Plugin.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("device_Plugin", link.names().get(0));
		exchange("setBpsBase=1");
		// Only the digits down to the minute are compared, so seconds that pass between set and
		// read don't fail the check.
		link.call(() -> Controler.SetDatetime("20240102030405", 3000));
		assertTrue(link.call(() -> Controler.GetDatetime()).datetime.startsWith("202401020304"));
		// A played count above 20000 shows the traffic really went through the jack.
		assertTrue(jack.played() > 20000);
	}
}
