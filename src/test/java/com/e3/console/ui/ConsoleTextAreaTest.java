/*
 * Feeds fixed stdout and stderr streams to ConsoleTextArea and checks that the lines it reads set
 * the shared status fields of ConsoleConfigure. The web and soy start lines give status 2, the
 * mail failure line gives 3, and a registration failure line gives web status 5.
 */
package com.e3.console.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e3.console.ConsoleConfigure;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ConsoleTextAreaTest {

	@Test
	public void processOutputSetsServiceStatuses() throws Exception {
		ConsoleConfigure.webServerStatus = 1;
		ConsoleConfigure.mailServerStatus = 1;
		ConsoleConfigure.soyServerStatus = 1;
		InputStream out = new ByteArrayInputStream("deploying ROOT\nE3 Server Start succeed\nSoy Server started\n"
				.getBytes());
		InputStream err = new ByteArrayInputStream("Mail Server startfailed: port 11224\n".getBytes());
		ConsoleTextArea textArea = new ConsoleTextArea(new InputStream[] { out, err });
		// Streams are read on other threads, so each status is polled for up to 5 seconds before
		// the assertions.
		for (int i = 0; i < 50 && ConsoleConfigure.mailServerStatus == 1; i++) {
			Thread.sleep(100);
		}
		for (int i = 0; i < 50 && ConsoleConfigure.soyServerStatus == 1; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, ConsoleConfigure.webServerStatus);
		assertEquals(2, ConsoleConfigure.soyServerStatus);
		assertEquals(3, ConsoleConfigure.mailServerStatus);
		// Running an empty task on the Swing event thread and waiting lets text appended there
		// show in getText.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(textArea.getText(), textArea.getText().contains("deploying ROOT\n"));
		// A second area reading only this line must move the web status from 2 to 5.
		new ConsoleTextArea(new InputStream[] { new ByteArrayInputStream("e3server regist failed\n".getBytes()) });
		for (int i = 0; i < 50 && ConsoleConfigure.webServerStatus == 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(5, ConsoleConfigure.webServerStatus);
	}
}
