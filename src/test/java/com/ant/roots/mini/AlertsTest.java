/*
 * Robolectric tests of the alert screen that the home page's alertlog bridge call opens. Each test
 * gets a fresh GridAlert from alerts(), then drives its spinners and its JavaScript bridge
 * directly. showPage does in Java what the page's script does: it asks the web service for alerts
 * and hands the matching rows back through setval and stoppd. The assertions check the loaded URL,
 * dialogs, toasts, the PDF text and the next activity started.
 */
package com.ant.roots.mini;

import android.content.Intent;
import android.widget.Spinner;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** Home -> alertlog -> GridAlert (vehicle and alert type spinners) -> 222.html -> PDF, e-mail, spot. */
public class AlertsTest extends AppTestBase {
	@Test
	public void listPdfMailAndSpotOfAVehiclesAlerts() throws Exception {
		GridAlert screen = alerts();
		Spinner vehicles = (Spinner) screen.findViewById(R.id.spinner_alt_veh), types = (Spinner) screen.findViewById(R.id.spinner_alt);
		assertEquals(Arrays.asList("pt1", "TN 01 AB 1234", "TN 09 CD 5678", "van7", "TN 22 GH 3344"), items(vehicles));
		assertEquals(Arrays.asList("Geofence", "Overspeed"), items(types));
		// Once the second type is chosen, the test expects 222.html and an open dialog, which
		// stoppd in showPage later closes.
		types.setSelection(1);
		idle();
		assertEquals("file:///android_asset/222.html", loadedPage(screen, R.id.webkital));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		GridAlert.WebAppInterface page = android(screen, R.id.webkital);
		JSONArray rows = showPage(page);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Only rows whose alert_type matches the chosen type get through the filter in showPage.
		assertEquals(2, rows.length());

		page.pdf_alert();
		String toast = ShadowToast.getTextOfLatestToast();
		String text = pdf(toast);
		// The first argument to assertTrue is the message, so a failure prints the extracted text.
		assertTrue(text, text.contains("Vehicle Name : pt1") && text.contains("1 pt1 Overspeed") && text.contains("2 pt1 Overspeed")
				&& text.contains("pt1 at 88 km/h near Royapuram") && !text.contains("Geofence"));

		page.pdf_alert_em();
		assertTrue(mailedPdf().contains("Vehicle Name : pt1"));

		JSONObject row = rows.getJSONObject(0);
		// Passing the first row's coordinates opens map_alert, and its first marker must match
		// them within 1e-9.
		page.moveToNextScreen(row.getString("lat"), row.getString("lon"), row.getString("alert_type"));
		map_alert spot = (map_alert) openNext();
		LatLng at = ((MapFragment) spot.getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().get(0).getPosition();
		assertEquals(row.getDouble("lat"), at.latitude, 1e-9);
		assertEquals(row.getDouble("lon"), at.longitude, 1e-9);
	}

	@Test
	public void vehicleWithoutAlertsShowsNoList() throws Exception {
		GridAlert screen = alerts();
		Spinner vehicles = (Spinner) screen.findViewById(R.id.spinner_alt_veh), types = (Spinner) screen.findViewById(R.id.spinner_alt);
		// The vehicle at index 2 has no alerts, so the type spinner ends up empty and nothing is
		// loaded.
		vehicles.setSelection(2);
		idle();
		assertEquals("TN 09 CD 5678", vehicles.getSelectedItem());
		assertEquals(0, types.getCount());
		assertEquals("about:blank", loadedPage(screen, R.id.webkital));
	}

	@Test
	public void loadAlFetchesTheSelectedVehiclesAlerts() throws Exception {
		GridAlert screen = alerts();
		((Spinner) screen.findViewById(R.id.spinner_alt_veh)).setSelection(1);
		idle();
		GridAlert.WebAppInterface page = android(screen, R.id.webkital);
		page.load_al();
		page.pdf_alert();
		String text = pdf(ShadowToast.getTextOfLatestToast());
		assertTrue(text, text.contains("Vehicle Name : TN 01 AB 1234") && text.contains("TN 01 AB 1234 battery 11.6 V") && !text.contains("pt1"));
	}

	@Test
	public void pdfNotCreated() throws Exception {
		pdfFolderBlocked();
		GridAlert.WebAppInterface page = android(alerts(), R.id.webkital);
		page.pdf_alert(); // before the page hands the alerts on
		assertEquals("No records to create PDF! ", ShadowToast.getTextOfLatestToast());
		showPage(page);
		// This runs after showPage, so unlike the call above, both bridge calls have rows to work
		// with.
		notCreated(page::pdf_alert, page::pdf_alert_em);
	}

	@Test
	public void backGoesHomeOnlyWhenOpenedFromANotification() {
		GridAlert screen = alerts();
		// When the screen was opened from the home page, back only finishes it and starts nothing.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertNull(nextStarted());
		// The "frm" extra set to "GCM" makes back start ChennaiIntent.
		screen = open(GridAlert.class, new Intent(app, GridAlert.class).putExtra("frm", "GCM"));
		screen.onBackPressed();
		assertEquals(ChennaiIntent.class.getName(), nextStarted().getComponent().getClassName());
	}

	private GridAlert alerts() {
		ChennaiIntent.WebAppInterface home = android(home(), R.id.webkit);
		home.alertlog();
		return (GridAlert) openNext();
	}

	/** What 222.html does: fetch the vehicle's alerts, hand on the rows of the chosen type, stop the dialog. */
	private JSONArray showPage(GridAlert.WebAppInterface page) throws Exception {
		// The chosen type arrives with spaces as %20, and these are turned back into spaces so it
		// can be compared with each row's alert_type.
		String html = asset("222.html"), veh = page.getVeh_val(), type = page.getVeh_val_al().replace("%20", " ");
		// Fails if 222.html no longer makes the request or the two bridge calls that this helper
		// repeats.
		assertTrue(html.contains("sms_alert.action?vname=\" + veh + \"&aufk=\" + Android.getValue()")
				&& html.contains("Android.setval(") && html.contains("Android.stoppd()"));
		JSONArray all = webs.requestWebService("http://t.tracking.example:8080/restapi/sms_alert.action?vname=" + veh
				+ "&aufk=" + page.getValue() + "&ind=" + (veh.equals("All") ? "0" : "")).getJSONArray("vchlst1"), rows = new JSONArray();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("alert_type").equals(type)) rows.put(all.getJSONObject(i));
		// The filtered rows go back under vchlst1, the same key the service answered with.
		page.setval(new JSONObject().put("vchlst1", rows).toString());
		page.stoppd();
		return rows;
	}
}
