/*
 * Drives AudioCacheService through its action intents under Robolectric, against a local HTTP
 * server started before each test. Services that the service starts are only recorded by the
 * shadow application, so each test pops them with nextStarted and either runs them with run or
 * drops them to leave a request pending. Results are checked through the service's getters, its
 * status listener and the recorded broadcasts.
 */
package com.ixlalor.antikucing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ixlalor.antikucing.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String EXTRA = "com.ixlalor.antikucing.extra.";
	/**
	 * The default file name that the tests expect SAVE_CACHE, and LOAD_CACHE without FILENAME, to
	 * use.
	 */
	private static final String CACHE_FILE = "com.ixlalor.antikucing_cache.dat";

	private final Application application = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Shared by startService and send so every start command gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// serves "sound of <path>", as text/html for .html paths and as audio/mpeg otherwise
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			final byte[] body = ("sound of " + path).getBytes(StandardCharsets.UTF_8);
			// Only the suffix picks the type, so "page.html" comes back as text/html, which the
			// download tests expect to be rejected.
			exchange.getResponseHeaders().set("Content-Type",
					path.endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		service = startService();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	// starts the service with START and binds it, as the host does for an app
	@SuppressWarnings("unchecked")
	private AudioCacheService startService() {
		final Intent intent = new Intent(application, AudioCacheService.class)
				.setAction("com.ixlalor.antikucing.AudioCache.action.START");
		controller = Robolectric.buildService(AudioCacheService.class, intent).create()
				.startCommand(0, ++startId);
		// onBind returns an IBinder, so it is cast to ServiceBinder to reach the service instance;
		// the cast is unchecked.
		return ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).getService();
	}

	private String uri(final String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private static Intent request(final String action) {
		return new Intent("com.ixlalor.antikucing.AudioCache.action." + action);
	}

	private Intent download(final String name) {
		return request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri(name));
	}

	private void send(final Intent request) {
		// Feeds the request to the same running instance, so its cache state carries over between
		// requests.
		controller.get().onStartCommand(request, 0, ++startId);
	}

	private Intent nextStarted() {
		// Pops the oldest recorded start intent, or returns null when none is left; each call
		// consumes one, which is why some tests call it just to discard the FileDownloader
		// request.
		return shadowOf(application).getNextStartedService();
	}

	// runs a service that was started as the host would, and delivers its broadcasts
	private Intent run(final Intent intent) throws Exception {
		// The class is taken from the intent's component, so the same helper runs FileDownloader,
		// AudioCacheSaver and AudioCacheLoader, each an IntentService that stops itself after its
		// one request.
		final ServiceController<? extends Service> started = Robolectric.buildService(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class),
				intent).create().startCommand(0, 1);
		// Waiting for the self-stop ensures onHandleIntent has finished, and the looper idling in
		// await lets main-thread work caused by its broadcasts run.
		await(() -> shadowOf(started.get()).isStoppedBySelf());
		started.destroy();
		return intent;
	}

	private static void await(final BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1000 times with 10 ms sleeps, about 10 seconds, idling the main looper each
		// round so posted work and broadcasts are handled.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	// the service's broadcasts but STATUS_CHANGE, in order
	private List<String> actions() {
		final List<String> actions = new ArrayList<String>();
		for (final Intent intent : shadowOf(application).getBroadcastIntents()) {
			final String name = intent.getAction().replace(
					"com.ixlalor.antikucing.AudioCache.broadcast.", "");
			// An unchanged name means the prefix was absent, which drops broadcasts such as
			// "com.ixlalor.antikucing.AudioCacheSaver.broadcast.SAVED", while
			// "com.ixlalor.antikucing.AudioCache.broadcast.SAVED" becomes "SAVED".
			if (!name.equals(intent.getAction()) && !name.equals("STATUS_CHANGE")) {
				actions.add(name);
			}
		}
		return actions;
	}

	private Intent broadcast(final String name) {
		Intent found = null;
		for (final Intent intent : shadowOf(application).getBroadcastIntents()) {
			// Keeps the last match, so a repeated action returns its newest intent, or null when
			// none was sent.
			if (intent.getAction().equals("com.ixlalor.antikucing.AudioCache.broadcast." + name)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void downloadOfNewUriIsQueuedAndTold() {
		final List<Status> heard = new ArrayList<Status>();
		service.setStatusListener((fromUri, status) -> heard.add(status));
		send(download("song.mp3"));

		assertEquals(Status.QUEUED, service.getStatus(uri("song.mp3")));
		assertEquals(Environment.getExternalStorageDirectory()
				+ "/Android/data/com.ixlalor.antikucing/cache/song.mp3",
				service.getFilePath(uri("song.mp3")));
		// STATUS_CHANGE names the URI in FILE and gives the status by its enum name.
		assertEquals("QUEUED", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		assertEquals(uri("song.mp3"), broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
		assertEquals(Arrays.asList(Status.QUEUED), heard);
	}

	@Test
	public void downloadStoresTheServedFile() throws Exception {
		send(download("song.mp3").putExtra(EXTRA + "AUTOPLAY", true));
		// Runs the FileDownloader that the service started for this request.
		run(nextStarted());

		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
		final Intent downloaded = broadcast("DOWNLOADED");
		assertEquals(uri("song.mp3"), downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		final File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(service.getFilePath(uri("song.mp3")), file.getPath());
		assertEquals("sound of /song.mp3",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertTrue(service.isCached(uri("song.mp3")));
		assertEquals(Status.DOWNLOADED, service.getStatus(uri("song.mp3")));
	}

	@Test
	public void downloadErrorsAreReported() throws Exception {
		// The server answers .html with text/html, so the download is refused before any body is
		// written.
		send(download("page.html"));
		run(nextStarted());

		final Intent error = broadcast("ERROR");
		assertEquals(uri("page.html"), error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(Status.ERROR, service.getStatus(uri("page.html")));
		assertFalse(service.isCached(uri("page.html")));
		assertFalse(new File(service.getFilePath(uri("page.html"))).exists());

		send(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", ""));
		assertNull(nextStarted());
	}

	@Test
	public void cachedUriIsDownloadedAgainOnlyWithOverwrite() throws Exception {
		send(download("song.mp3"));
		run(nextStarted());
		// A second plain download of a cached URI is answered from the cache: ALREADY_IN_CACHE
		// with the file path, status READY and no new start.
		send(download("song.mp3"));

		assertEquals(service.getFilePath(uri("song.mp3")),
				broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(Status.READY, service.getStatus(uri("song.mp3")));
		assertNull(nextStarted());

		// OVERWRITE forces a new FileDownloader start for the same URI.
		send(download("song.mp3").putExtra(EXTRA + "OVERWRITE", true));
		assertEquals(FileDownloader.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		send(download("song.mp3"));
		run(nextStarted());
		final File file = new File(service.getFilePath(uri("song.mp3")));
		send(request("DELETE").putExtra(EXTRA + "FROM_URI", uri("song.mp3")));
		await(() -> broadcast("DELETED") != null);

		assertEquals(uri("song.mp3"), broadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri("song.mp3")));
	}

	@Test
	public void undeletableFileIsReportedAndUncachedUriIgnored() throws Exception {
		send(download("song.mp3"));
		run(nextStarted());
		final File file = new File(service.getFilePath(uri("song.mp3")));
		// Replacing the file with a non-empty directory makes File.delete fail, so the delete must
		// report ERROR and keep the item cached.
		assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
		send(request("DELETE").putExtra(EXTRA + "FROM_URI", uri("song.mp3")));
		await(() -> broadcast("ERROR") != null);

		assertEquals(application.getString(R.string.unable_to_delete_file, file.getPath()),
				broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isCached(uri("song.mp3")));

		send(download("queued.mp3"));
		// Discarding the downloader start leaves queued.mp3 queued and not cached.
		nextStarted();
		shadowOf(application).clearBroadcastIntents();
		send(request("DELETE").putExtra(EXTRA + "FROM_URI", uri("queued.mp3")));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(application).getBroadcastIntents().isEmpty());
	}

	// one item downloaded and one queued, saved to the default file
	private void saveTwoItems() throws Exception {
		send(download("song.mp3"));
		run(nextStarted());
		send(download("queued.mp3"));
		nextStarted();
		// A non-zero progress on the queued item checks that progress survives the parcel.
		service.setProgress(uri("queued.mp3"), 40);
		send(request("SAVE_CACHE"));
		run(nextStarted());
	}

	@Test
	public void saveWritesTheCacheFile() throws Exception {
		saveTwoItems();

		assertEquals(CACHE_FILE, broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(application.getFileStreamPath(CACHE_FILE).exists());
	}

	@Test
	public void loadBringsTheSavedItemsBack() throws Exception {
		saveTwoItems();
		final String songPath = service.getFilePath(uri("song.mp3"));
		final String queuedTempPath = service.getTempPath(uri("queued.mp3"));
		// Destroys the old service and starts a new one, so what follows is read back through
		// LOAD_CACHE.
		controller.destroy();
		service = startService();
		send(request("LOAD_CACHE").putExtra(EXTRA + "FILENAME", CACHE_FILE));
		run(nextStarted());

		assertEquals(CACHE_FILE, broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(Status.DOWNLOADED, service.getStatus(uri("song.mp3")));
		assertTrue(service.isCached(uri("song.mp3")));
		assertEquals(songPath, service.getFilePath(uri("song.mp3")));
		assertEquals("song.mp3", service.getFileName(uri("song.mp3")));
		assertEquals(Status.QUEUED, service.getStatus(uri("queued.mp3")));
		assertFalse(service.isCached(uri("queued.mp3")));
		assertEquals(queuedTempPath, service.getTempPath(uri("queued.mp3")));
		assertEquals(40, service.getItem(uri("queued.mp3")).progress);

		// Status changes on loaded items still broadcast STATUS_CHANGE, though the parcel carried
		// no listener.
		service.setStatus(uri("queued.mp3"), Status.READY);
		assertEquals(uri("queued.mp3"), broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));

		send(request("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"));
		run(nextStarted());
		assertEquals("ERROR", actions().get(actions().size() - 1));
	}

	@Test
	public void stopSavesTheLoadedFile() throws Exception {
		saveTwoItems();
		// Without FILENAME the load reads CACHE_FILE, the name that the stop is expected to save
		// back to.
		send(request("LOAD_CACHE"));
		run(nextStarted());
		final File file = application.getFileStreamPath(CACHE_FILE);
		// Deleting the file first lets the final exists check prove that the save on destroy
		// rewrote it.
		assertTrue(file.delete());
		controller.destroy();

		// Destroying the service recorded an AudioCacheSaver start, which is popped and run here.
		final Intent save = run(nextStarted());
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals(CACHE_FILE, save.getStringExtra(EXTRA + "FILENAME"));
		assertTrue(file.exists());
	}

	@Test
	public void loadDuringSaveStartsAfterSaved() throws Exception {
		send(download("song.mp3"));
		nextStarted();
		send(request("SAVE_CACHE"));
		// The load arrives while the save is still pending, so only the saver may be started now.
		send(request("LOAD_CACHE"));
		final Intent save = nextStarted();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertNull(nextStarted());

		run(save);
		// The loader is started only after the save has run, so SAVED comes before LOADED.
		final Intent load = run(nextStarted());
		assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
		assertEquals(Arrays.asList("SAVED", "LOADED"), actions());
	}
}
