package com.gallarel.ui.actions;

import static com.gallarel.EditorFixture.find;
import static com.gallarel.EditorFixture.findDialog;
import static com.gallarel.EditorFixture.onEdt;
import static com.gallarel.EditorFixture.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.Builder;
import com.gallarel.renderer.ExportJpegImagesWorker.ExportType;
import com.gallarel.util.Res;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import local.services.LocalServices;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The print-service orders of the Share menu for the album kinds the shipped themes make: each
 * album is made from its theme as Start from a Theme does, and its order runs from its Share
 * menu item through the wizard to the upload and the order page, with the local print services
 * standing in for the maker's.
 */
public class ShareOrdersTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(240);

	private static LocalServices services;

	@BeforeClass
	public static void startServices() throws Exception {
		String host = Res.get("webservice.host");
		File dir = tmp.newFolder("services");
		services = LocalServices.start(new URL(Res.get("VisitWebsite")).getPort(),
				Integer.parseInt(host.substring(host.indexOf(':') + 1)), 0, dir, "100");
		System.setProperty("javax.net.ssl.trustStore", LocalServices.keyStore(dir).getPath());
		EditorFixture.start();
	}

	@AfterClass
	public static void stopServices() throws Exception {
		services.stop();
	}

	@Test
	public void greetingCardOrderUploadsTheCardsPanels() throws Exception {
		EditorFixture.albumFromTheme("Greeting Card", 4);
		String order = order(Res.get("Item_ShareCard"));
		assertOrder(order, "dialog.share.option.card.url.upload", ExportType.GREETINGCARD, 8);
	}

	@Test
	public void tradingCardOrderUploadsTheCards() throws Exception {
		EditorFixture.albumFromTheme("Greeting Card", 4);
		String order = order(name(TradingCardWizardAction.class));
		assertOrder(order, "dialog.share.option.tradingcard.url.upload", ExportType.TRADINGCARD, 8);
	}

	@Test
	public void calendarOrderUploadsTheMonthsTwoPagesAMonth() throws Exception {
		EditorFixture.albumFromTheme("Wall Calendar", 13);
		String order = order(Res.get("Item_ShareCalendar"));
		assertOrder(order, "dialog.share.option.calendar.url.upload", ExportType.CALENDAR, 26);
		assertTrue(order, order.contains("&pages=13&pagespermonth=2&"));
	}

	@Test
	public void journalOrderUploadsItsPhotoCovers() throws Exception {
		EditorFixture.albumFromTheme("Journal", 2);
		String order = order(name(JournalWizardAction.class));
		assertOrder(order, "dialog.share.option.journal.url.upload", ExportType.JOURNAL, 4);
		assertTrue(order, order.contains("&cover=p&pages=0&"));
	}

	/** The book wizard's Cover Type starts on the cloth cover, which has no spine options. */
	@Test
	public void bookOrderWithTheClothCoverReachesTheOrderPage() throws Exception {
		EditorFixture.albumFromTheme("Simple", 2);
		String order = order(Res.get("dialog.share.option.book.title"));
		assertTrue(order, order.contains("&prod=" + ExportType.PHOTOBOOK.ordinal() + "&"));
		assertTrue(order, order.contains("&cover=n&"));
	}

	private static String name(Class<?> action) {
		return (String) ActionFactory.getAction(action).getValue(Action.NAME);
	}

	/**
	 * Orders from the Share menu item with the given text, which the album's kind must have turned
	 * on: walks the wizard to its summary, approves it and finishes, then waits for the upload.
	 * Returns the order page opened.
	 */
	private static String order(String item) throws Exception {
		JMenuItem menuItem = onEdt(() -> shareMenuItem(item));
		// The menus follow the album once the theme's pages are in.
		long end = System.currentTimeMillis() + 5000;
		while (!onEdt(() -> menuItem.isEnabled()) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(item + " is on for this album", onEdt(() -> menuItem.isEnabled()));
		int before = EditorFixture.rundll32Calls().size();
		Thread answers = EditorFixture.answer(() -> {
			Dialog save = findDialog(3000, Res.get("SaveTitle"));
			if (save != null) {
				press(save, UIManager.getString("OptionPane.noButtonText"));
			}
			walk(wizard());
			return null;
		});
		onEdt(() -> menuItem.doClick());
		answers.join(EditorFixture.TIMEOUT);

		JOptionPane done = EditorFixture.findOptionPane(120000, Res.get("AlbumUploadTitle"));
		assertNotNull("the upload did not end", done);
		assertEquals(Res.get("AlbumUploadSuccessMsg"), done.getMessage());
		EditorFixture.close(done);
		List<String> calls = EditorFixture.rundll32Calls();
		assertEquals(before + 1, calls.size());
		return calls.get(before);
	}

	/** The order page is the kind's, for its product, and the job holds a page and a thumbnail per page. */
	private static void assertOrder(String order, String url, ExportType type, int files) {
		assertTrue(order, order.startsWith("url.dll,FileProtocolHandler\t" + Res.get(url) + "?PHPSESSID="));
		assertTrue(order, order.contains("&prod=" + type.ordinal() + "&"));
		int at = order.indexOf("&jobid=") + "&jobid=".length();
		String job = order.substring(at, order.indexOf('&', at));
		assertEquals(files, new File(services.getJobsFolder(), job).list().length);
	}

	private static JMenuItem shareMenuItem(String text) {
		JMenuBar bar = Builder.mainDialog.getFrame().getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++) {
			JMenu share = bar.getMenu(m);
			for (int i = 0; Res.get("Menu.Share").equals(share.getText()) && i < share.getItemCount(); i++) {
				if (share.getItem(i) != null && text.equals(share.getItem(i).getText())) {
					return share.getItem(i);
				}
			}
		}
		throw new IllegalStateException("no Share menu item " + text);
	}

	/** The wizard dialog showing. */
	private static Dialog wizard() throws Exception {
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()
						&& onEdt(() -> find(w, AbstractButton.class, b -> "Finish".equals(b.getText()))) != null) {
					return (Dialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no wizard");
	}

	/**
	 * Goes Next until Finish is allowed; a page that holds Next back is answered by checking its
	 * box (no spine text, the summary's approval).
	 */
	private static void walk(Dialog d) throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(300);
			if (enabled(d, "Finish")) {
				press(d, "Finish");
				return;
			}
			if (enabled(d, "Next >")) {
				press(d, "Next >");
			} else {
				onEdt(() -> find(d, JCheckBox.class, c -> c.isShowing() && !c.isSelected()).doClick());
			}
		}
		throw new IllegalStateException("the wizard did not come to its end");
	}

	private static boolean enabled(Dialog d, String button) throws Exception {
		return onEdt(() -> find(d, AbstractButton.class, b -> button.equals(b.getText())).isEnabled());
	}
}
