// The pages' shared script: fetch JSON, render a table, small row helpers.
function $(id) { return document.getElementById(id); }

// GET url; done(text) gets the answer, or null when the server fails
function getJSON(url, done) {
	var x = new XMLHttpRequest();
	x.onreadystatechange = function () {
		if (x.readyState == XMLHttpRequest.DONE) done(x.status == 200 ? x.responseText : null);
	};
	x.open("GET", url, true);
	x.send();
}

// the server's time "yyyy-MM-ddTHH:mm:ss" as "yyyy-MM-dd HH:mm:ss"
function showTime(v) { return String(v).replace(/^(\d{4}-\d\d-\d\d)T/, "$1 "); }

function esc(v) {
	return v == null ? "" : showTime(v).replace(/&/g, "&amp;").replace(/</g, "&lt;");
}

// a table of rows under cols ([[key, title], ...]); link(i) gives the last cell of row i;
// rows null means the server gave no answer
function table(id, cols, rows, link) {
	var h = "<table><tr>", i, r;
	if (!rows) {
		$(id).innerHTML = "Server Error!";
		return;
	}
	for (i = 0; i < cols.length; i++) h += "<th>" + cols[i][1] + "</th>";
	h += link ? "<th></th></tr>" : "</tr>";
	for (r = 0; r < rows.length; r++) {
		h += "<tr>";
		for (i = 0; i < cols.length; i++) h += "<td>" + esc(rows[r][cols[i][0]]) + "</td>";
		h += link ? "<td>" + link(r) + "</td></tr>" : "</tr>";
	}
	if (!rows.length) h += "<tr><td colspan='" + (cols.length + 1) + "'>No records</td></tr>";
	$(id).innerHTML = h + "</table>";
}

function btn(label, call) { return "<button onclick='" + call + "'>" + label + "</button>"; }

// the row's position as strings [lat, lon], or null when it has none
function pos(r) {
	if (r.lat) return [String(r.lat), String(r.lon)];
	if (r.latitude) return [String(r.latitude), String(r.longitude)];
	return null;
}
