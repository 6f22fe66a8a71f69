package com.raldenor.andmob;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Runs against the stand-in service, started as the README starts it. */
public class ServiceTest extends AppTest {
	/**
	 * Replaced by each startServer call; synchronisesToken stops and restarts it partway through.
	 */
	private Process server;

	@Test
	public void downloadsToken() throws Exception {
		String url = startServer("0", "stubs/tokens.txt");
		andmob main = start();
		addtoken add = addToken(main, 0, url, "3003", "ACT-0000");
		assertFalse(add.isFinishing());
		assertEquals("C-TAC", dialogMessage());
		add = addToken(main, 0, "", "3003", "ACT-3003");
		assertFalse(add.isFinishing());
		assertEquals(add.getString(R.string.tokenAddDialogNoURL), dialogMessage());
		assertEquals("No token yet", text(main, R.id.otppage_currenttoken));

		assertTrue(addToken(main, 0, url, "3003", "ACT-3003").isFinishing());
		assertEquals("Raldenor Bank - Office - jane", text(main, R.id.otppage_currenttoken));
		assertTrue(main.findViewById(R.id.otppage_tokensync).isEnabled());
		andmob.mTokenDbHelper.open();
		assertEquals(1, andmob.mTokenDbHelper.fetchAllTokens().getCount());

		// the service's expiry date, which it gives in seconds
		click(main, R.id.otppage_tokeninfo);
		ListView info = open(main, viewtoken.class).getListView();
		assertTrue(text((ViewGroup) info.getAdapter().getView(6, null, info), R.id.tokeninfo_value).contains("2030"));
	}

	@Test
	public void callsTheServiceThroughAProxy() throws Exception {
		URL service = new URL(startServer("0", "stubs/tokens.txt"));
		// a host that only the proxy, here the stand-in itself, is asked for
		TextRPC rpc = new TextRPC("http://das.invalid/");
		rpc.SetProxy(service.getHost(), service.getPort(), "jane", "secret");
		Vector params = new Vector();
		params.addElement("9999");
		params.addElement("123456");
		Vector reply = (Vector) rpc.execute("das.syncToken", params);
		assertEquals("OK", rpc.m_strResult);
		assertEquals("C-TSN-NOT-FOUND", reply.elementAt(0));
	}

	@Test
	public void synchronisesToken() throws Exception {
		String url = startServer("0", "stubs/tokens.txt");
		andmob main = start();
		addToken(main, 0, url, "3003", "ACT-3003");
		generate(main, 3);
		clickAndAwait(main, R.id.otppage_tokensync);
		assertEquals("Sync Succeeded", dialogMessage());

		// started again: the synchronised counter was kept
		newProcess();
		main = start();
		clickAndAwait(main, R.id.otppage_tokensync);
		assertEquals("Sync Succeeded", dialogMessage());

		generate(main, 21); // past the stand-in's window of 20
		clickAndAwait(main, R.id.otppage_tokensync);
		assertEquals("S-TOKEN-OUT-SYNC", dialogMessage());

		// the same address, now served from records without this serial
		server.destroy();
		server.waitFor();
		File empty = File.createTempFile("tokens", ".txt");
		Files.writeString(empty.toPath(), "# no tokens\n");
		// Reusing the port keeps the URL stored in the token valid. The new process holds no
		// tokens in memory.
		startServer(String.valueOf(new URL(url).getPort()), empty.getPath());
		clickAndAwait(main, R.id.otppage_tokensync);
		assertEquals("C-TSN-NOT-FOUND", dialogMessage());
	}

	@After
	public void stopServer() throws InterruptedException {
		// Stays null if startServer threw before the process started. waitFor frees the port
		// before the next test.
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	private String startServer(String port, String tokensFile) throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DasServer.java", port, tokensFile)
				.redirectErrorStream(true).start();
		return new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	private static void generate(andmob main, int times) {
		for (int i = 0; i < times; i++) {
			click(main, R.id.otppage_btngenerateotp);
			idleFor(7); // past the token's sleep
		}
	}
}
