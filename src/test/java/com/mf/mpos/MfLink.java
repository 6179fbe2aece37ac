package com.mf.mpos;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.reader.MfStandInReader;
import com.mf.mpos.util.Misc;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Joins the MF stand-in reader to the SPP socket shadow, loads keys, and records listener calls. */
public class MfLink {
	public static final String ADDR = "00:11:22:33:44:55";
	public static final byte[] KEK = hex("11111111111111112222222222222222");
	public static final byte[] MAIN = hex("3333444455556666FEDCBA9876543210");
	public static final byte[] PIN = hex("4444444444444444AAAAAAAAAAAAAAAA");
	public static final byte[] MAC = hex("5555555555555555BBBBBBBBBBBBBBBB");
	public static final byte[] TRACK = hex("6666666666666666CCCCCCCCCCCCCCCC");

	public final MfStandInReader reader = new MfStandInReader();
	public final List<Object[]> events = new ArrayList<Object[]>();
	final ExecutorService worker = Executors.newSingleThreadExecutor();
	public ShadowBluetoothSocket socket;
	/** Bytes the reader has taken from the phone over the socket. */
	public final AtomicLong sent = new AtomicLong();

	public static byte[] hex(String s) {
		return Misc.asc2hex(s, s.length(), 0);
	}

	/** Init in BLUETOOTH mode, with the stand-in behind the socket the SDK will open. */
	public MfLink spp() throws Exception {
		reader.kek = KEK;
		Controler.Init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.BLUETOOTH);
		return serve();
	}

	/** Puts the stand-in behind a new socket, for the next connection. */
	public MfLink serve() throws Exception {
		ShadowBluetoothDevice.reset(); // the shadow hands out one socket until reset
		BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		socket = shadowOf(s);
		reader.serve(new FilterInputStream(socket.getOutputStreamSink()) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				sent.addAndGet(Math.max(n, 0));
				return n;
			}
		}, socket.getInputStreamFeeder());
		return this;
	}

	/**
	 * Waits until the reader has taken more than before bytes: the exchange that sent them has
	 * begun, and a cancel now ends it (MessageComm forgets a cancel that comes before).
	 */
	public void awaitSent(long before) throws InterruptedException {
		for (int i = 0; i < 2000 && sent.get() <= before; i++)
			Thread.sleep(10);
		if (sent.get() <= before)
			throw new AssertionError("the phone sent nothing");
	}

	/** Broadcasts that discovery found the reader, and lets the main looper deliver it. */
	public static BluetoothDevice found() {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	/** Idles the main looper, where the SDK posts its callbacks, until a call of that name comes. */
	public Object[] await(String name) throws InterruptedException {
		int from = events.size();
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (events) {
				for (int j = from; j < events.size(); j++)
					if (events.get(j)[0].equals(name))
						return events.get(j);
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + name + " in " + names());
	}

	/** Ends the link; Controler's state is static and outlives a test. */
	public void close() {
		Controler.Destory();
		worker.shutdownNow();
	}

	/** Runs a blocking SDK call on one worker thread, which lives as long as the link. */
	public <T> T call(Callable<T> c) throws Exception {
		return submit(c).get(20, TimeUnit.SECONDS);
	}

	public <T> Future<T> submit(Callable<T> c) {
		return worker.submit(c);
	}

	/** A key under another, then its check value: bytes 0-15 and 16-19. */
	public static byte[] keyAndCheck(byte[] under, byte[] key) {
		try {
			return Misc.bytecat(20, MfStandInReader.des3(under, key, true), MfStandInReader.kcv(key));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The main key under KEK, then the PIN, MAC and track keys under it, through Controler. */
	public void loadKeys() throws Exception {
		call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				byte[] m = keyAndCheck(KEK, MAIN);
				Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK, CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE,
						Misc.getByteArray(m, 0, 8), Misc.getByteArray(m, 8, 8), Misc.getByteArray(m, 16, 4));
				int type = 1;
				for (byte[] k : new byte[][] { PIN, MAC, TRACK }) {
					byte[] w = keyAndCheck(MAIN, k);
					Controler.LoadWorkKey2(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.DOUBLE, (byte) type++,
							Misc.getByteArray(w, 0, 8), Misc.getByteArray(w, 8, 8), Misc.getByteArray(w, 16, 4));
				}
				return null;
			}
		});
	}

	/** A listener of type that records each call as its name followed by its arguments. */
	@SuppressWarnings("unchecked")
	public <T> T recorder(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			List<Object> e = new ArrayList<Object>();
			e.add(m.getName());
			if (a != null)
				e.addAll(Arrays.asList(a));
			synchronized (events) {
				events.add(e.toArray());
			}
			return null;
		});
	}

	/** The names of the calls recorded so far. */
	public List<String> names() {
		List<String> n = new ArrayList<String>();
		synchronized (events) {
			for (Object[] e : events)
				n.add((String) e[0]);
		}
		return n;
	}

	/** The last call of that name. */
	public Object[] last(String name) {
		synchronized (events) {
			for (int i = events.size() - 1; i >= 0; i--)
				if (events.get(i)[0].equals(name))
					return events.get(i);
		}
		return null;
	}
}
