/*
 * Resolves, splits and encodes URL strings, and downloads HTTP resources as streams, header
 * snapshots or whole strings. A download goes from getStringFromUri through getStreamFromUri,
 * which makes up to two tries, into getStreamFromUriEx, which sets up the connection and checks
 * the status, and then into getInputEncoding, which unwraps compressed bodies. An
 * OnStreamContentListener can add request headers before connecting and veto the response by its
 * content type. All state is static and shared: the mutable timeout, the public list of shortener
 * prefixes read by isShortUrl, and the JVM-wide redirect default that is set on every fetch.
 */
package org.welvovan.common;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Holds only static members and is declared final, so it is used without instances or subclasses.
 */
public final class GlobalLinksUtils {

	/**
	 * Sent as the User-Agent header by both getStreamFromUriEx and getHeadersFromUri.
	 */
	public static final String CHROME_USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36";

    public static String fixUrl(String url) {
        if (!url.endsWith("/") && !url.endsWith(".html"))
            url += "/";
        return url;
    }

	public static String getAbsolutTrueUrl(String baseLink, String link) {
		// Links starting with "javascript" are returned untouched, like absolute links.
		if (link.contains("://") || link.startsWith("javascript")) {
			// It's Absolutlink
			return link;
		} else if (link.startsWith("//")) {
			return getUrlScheme(baseLink) + link;
		} else if (link.startsWith("/")) {
			// Link can starts with "/" or not.
			// If it starts with, then link relates to host
			return delPathSlash(getUrlHost(baseLink)) + link;
		} else if (link.startsWith("?")) {
			int delQ = baseLink.lastIndexOf('?');
			if (delQ >= 0)
				baseLink = baseLink.substring(0, delQ);
			return baseLink + link;
		} else if (link.startsWith("#")) {
			int delQ = baseLink.lastIndexOf('#');
			if (delQ >= 0)
				baseLink = baseLink.substring(0, delQ);
			return baseLink + link;
		} else if (link.length() == 0) {
			return baseLink;
		} else {
			// Link doesn't starts with "/" or "http" => it relates to dir
			return addPathSlash(getDirName(baseLink)) + link;
		}
	}

	public static String getPageName(String link, boolean cutQueries) {
		String s = link.trim();
		if (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}

		int end1 = -1;
		if (cutQueries) {
			end1 = s.indexOf('?');
		}
		int end = end1 < 0 ? s.length() : end1;

		// When there is no slash, lastIndexOf gives -1, so start becomes 0 and the whole string up
		// to end is returned.
		int start = s.lastIndexOf('/', end) + 1;
		start = start < 0 ? 0 : start;
		return s.substring(start, end);
	}

	public static String getDirName(String link) {
		if (link.endsWith("/"))
			return link;
		return link.substring(0, link.lastIndexOf("/") + 1);
	}
	/**
	 * The "%" replacement must run first. If it ran later, the "%5B", "%5D" and "%20" produced
	 * below would become "%255B" and so on. With save_perc, "a b[1]%" becomes "a%20b%5B1%5D%25".
	 */
	public static String encodeURLPath(boolean save_perc, String url){
		if (save_perc)
			url = url.replace("%","%25");
		return url.replace("[", "%5B").replace("]", "%5D")
							.replace(" ", "%20");
	}
	
	public static boolean isShortUrl(String uri){
		// The services are listed with http; an https link is compared the same way.
		if (uri.startsWith("https://"))
			uri = "http://" + uri.substring(8);
		else if (!(uri.equals("") || uri.startsWith("http://")))
			uri = "http://"+uri;
		for (int i=0;i<URLShorteningServices.size();i++){
			if (uri.startsWith(URLShorteningServices.get(i)))
				return true;
		}
		return false;
	}

	public static String getUrlScheme(String url) {
		int indx = url.indexOf("//");
		if (indx < 0)
			return "";
		return url.substring(0, indx);
	}

	public static String getUrlHost(String url) {
		int indx1 = url.indexOf("://");
		if (indx1 < 0)
			return null;
		indx1 += 3;
		int indx2 = url.indexOf("/", indx1);
		if (indx2 < 0)
			return url;
		return url.substring(0, indx2);
	}
	public static String getUrlHostName(String url) {
		int indx1 = url.indexOf("://");
		if (indx1 < 0)
			return null;
		indx1 += 3;
		int indx2 = url.indexOf("/", indx1);
		if (indx2 < 0)
			return url.substring(indx1);
		return url.substring(indx1, indx2);
	}

	public static String getPath(String url) {
		int start;
		int end;
		// Input that is already root-relative is returned as is, with no query stripping and no
		// slash collapsing.
		if (url.startsWith("/")) {
			return url;
		} else {
			int indx1 = url.indexOf("://");
			if (indx1 < 0)
				return null;
			indx1 += 3;
			int indx2 = url.indexOf('/', indx1);
			if (indx2 < 0)
				return null;
			start = indx2;
			int indx3 = url.lastIndexOf('?');
			int indx4 = url.lastIndexOf('#');
			if (indx3 >= 0 && indx4 >= 0) {
				end = Math.min(indx3, indx4);
			} else if (indx4 >= 0) {
				end = indx4;
			} else if (indx3 < 0) {
				end = url.length();
			} else {
				end = indx3;
			}
		}
		String s= url.substring(start, end);
		// String.replace works left to right without overlap, so "//" becomes "/" but "///"
		// becomes "//".
		return s.replace("//", "/");
	}

	/**
	 * Trims the input and then makes sure exactly one trailing slash is present.
	 */
	public static String addPathSlash(String dir) {
		String result = dir.trim();
		if (!result.endsWith("/"))
			result = result + "/";
		return result;
	}

	/**
	 * Trims the input and removes only one trailing slash, so "a//" gives "a/".
	 */
	public static String delPathSlash(String dir) {
		String result = dir.trim();
		if (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	/**
	 * Given in milliseconds, so 20000 is 20 seconds. It is public and not final, and it is read at
	 * each connection setup, so a change affects all later requests.
	 */
	public static int TIMEOUT_CONNECTION = 20000;

	/**
	 * Returns null on any IOException, including a malformed URL and the FileNotFoundException
	 * raised for error statuses. It also returns null when the listener rejects the content type,
	 * so callers cannot tell these cases apart.
	 */
	public static InputStream getStreamFromUri(String uri,
			OnStreamContentListener listener) {
		InputStream in = null;
		try {
			in = getStreamFromUriEx(uri, listener);
		} catch (IOException e) {
		  e.printStackTrace();
			in = null;
		}
		return in;
	}

	public static InputStream getStreamFromUriEx(String uri,
			OnStreamContentListener listener) throws IOException {
		URL url = new URL(uri);

		// A URL whose protocol is not HTTP(S) yields a connection that is not an
		// HttpURLConnection, so this cast throws ClassCastException, which is not caught by
		// getStreamFromUri.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (connection == null)
			return null;

		// Static setter: it changes the redirect default for every HttpURLConnection in the JVM.
		HttpURLConnection.setFollowRedirects(true);

		connection.setReadTimeout(TIMEOUT_CONNECTION);
		connection.setConnectTimeout(TIMEOUT_CONNECTION);

		connection.setRequestProperty("User-Agent", CHROME_USER_AGENT);
		// Because compression is advertised, the body may arrive as gzip or deflate data, which is
		// why the result goes through getInputEncoding.
		connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

		// setRequests must run before getContentType, because getContentType connects and request
		// properties can no longer be set once a connection is made.
		if (listener != null)
			listener.setRequests(connection);
		if (listener != null
				&& !listener.correctContentType(connection.getContentType()))
			return null;

		// Redirects are followed, so the status is normally the final target's. Any status of 400
		// or more becomes a FileNotFoundException carrying the URI.
		int responseCode = connection.getResponseCode();
		if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
			throw new FileNotFoundException(uri);

		return getInputEncoding(connection);
	}

	/**
	 * Snapshot of a few response headers. Date and lastModified are milliseconds since the epoch,
	 * or 0 when the header is absent, and contentLength is -1 when the length is unknown.
	 */
	public static class MainResponseHeaders{
		public long date;
		public long lastModified;
		public String contentType;
		public int contentLength;
		public MainResponseHeaders(HttpURLConnection conn){
			date = conn.getDate();
			lastModified = conn.getLastModified();
			contentType =conn.getContentType();
			contentLength = conn.getContentLength();
		}
	}
	/**
	 * Connects with the same timeouts and headers as getStreamFromUriEx, but with no listener and
	 * without reading the body. Returns null for a status of 400 or more and for any IOException.
	 */
	public static MainResponseHeaders getHeadersFromUri(String uri) {
		try {
			URL url = new URL(uri);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (connection == null)
				return null;

			HttpURLConnection.setFollowRedirects(true);

			connection.setReadTimeout(TIMEOUT_CONNECTION);
			connection.setConnectTimeout(TIMEOUT_CONNECTION);

			connection.setRequestProperty("User-Agent", CHROME_USER_AGENT);
			connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

			int responseCode = connection.getResponseCode();
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				//NOT OK
				return null;
			}
			return new MainResponseHeaders(connection);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Default listener for getStringFromUri. It asks for any type but only accepts responses whose
	 * Content-Type starts with "text" or "application". A missing type (null) or "image/png" makes
	 * the fetch return null.
	 */
	public static final OnStreamContentListener onTextContentTypelistener = new OnStreamContentListener() {

		@Override
		public boolean correctContentType(String type) {
			return type != null && (type.startsWith("text") || type.startsWith("application"));
		}

		@Override
		public void setRequests(URLConnection connection) {
			connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			connection.setRequestProperty("Accept", "*/*");
		}
	};

	public static ArrayList<String> URLShorteningServices = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;

		{
			add("http://0rz.tw");
			add("http://1link.in");
			add("http://1url.com");
			add("http://2.gp");
			add("http://2big.at");
			add("http://2pl.us");
			add("http://2tu.us");
			add("http://2ya.com");
			add("http://3.ly");
			add("http://4ms.me");
			add("http://4sq.com");
			add("http://4url.cc");
			add("http://6url.com");
			add("http://7.ly");
			add("http://307.to");
			add("http://a.gg");
			add("http://a.nf");
			add("http://a2a.me");
			add("http://aa.cx");
			add("http://abbrr.com");
			add("http://abcurl.net");
			add("http://ad.vu");
			add("http://adf.ly");
			add("http://adjix.com");
			add("http://afx.cc");
			add("http://all.fuseurl.com");
			add("http://alturl.com");
			add("http://amzn.to");
			add("http://apne.ws");
			add("http://ar.gy");
			add("http://arst.ch");
			add("http://atu.ca");
			add("http://azc.cc");
			add("http://b23.ru");
			add("http://b2l.me");
			add("http://bacn.me");
			add("http://bcool.bz");
			add("http://binged.it");
			add("http://bit.ly");
			add("http://bizj.us");
			add("http://bloat.me");
			add("http://bloom.bg");
			add("http://bravo.ly");
			add("http://bsa.ly");
			add("http://budurl.com");
			add("http://canurl.com");
			add("http://chilp.it");
			add("http://chzb.gr");
			add("http://cl.lk");
			add("http://cl.ly");
			add("http://clck.ru");
			add("http://cli.gs");
			add("http://cliccami.info");
			add("http://clickthru.ca");
			add("http://clop.in");
			add("http://conta.cc");
			add("http://cort.as");
			add("http://cot.ag");
			add("http://crks.me");
			add("http://ctvr.us");
			add("http://cutt.us");
			add("http://dai.ly");
			add("http://decenturl.com");
			add("http://dfl8.me");
			add("http://digbig.com");
			add("http://digg.com");
			add("http://disq.us");
			add("http://dld.bz");
			add("http://dlvr.it");
			add("http://do.my");
			add("http://doiop.com");
			add("http://dopen.us");
			add("http://easyuri.com");
			add("http://easyurl.net");
			add("http://eepurl.com");
			add("http://eweri.com");
			add("http://fa.by");
			add("http://fav.me");
			add("http://fb.me");
			add("http://fbshare.me");
			add("http://ff.im");
			add("http://fff.to");
			add("http://fire.to");
			add("http://firsturl.de");
			add("http://firsturl.net");
			add("http://flic.kr");
			add("http://flq.us");
			add("http://fly2.ws");
			add("http://fon.gs");
			add("http://freak.to");
			add("http://fuseurl.com");
			add("http://fuzzy.to");
			add("http://fwd4.me");
			add("http://fwib.net");
			add("http://feedproxy.google.com");
			add("http://g.ro.lt");
			add("http://gizmo.do");
			add("http://gl.am");
			add("http://go.9nl.com");
			add("http://go.usa.gov");
			add("http://goo.gl");
			add("http://goshrink.com");
			add("http://gowat.ch");
			add("http://gurl.es");
			add("http://hex.io");
			add("http://hiderefer.com");
			add("http://hmm.ph");
			add("http://href.in");
			add("http://hsblinks.com");
			add("http://htxt.it");
			add("http://huff.to");
			add("http://hulu.com");
			add("http://hurl.me");
			add("http://hurl.ws");
			add("http://hnsl.mn");
			add("http://bkite.com");
			add("http://buk.me");
			add("http://burnurl.com");
			add("http://c-o.in");
			add("http://clickmeter.com");
			add("http://cuturl.com");
			add("http://dwarfurl.com");
			add("http://dy.fi");
			add("http://esyurl.com");
			add("http://ewerl.com");
			add("http://fa.b");
			add("http://fhurl.com");
			add("http://go2.me");
			add("http://go2cut.com");
			add("http://gri.ms");
			add("http://hellotxt.com");
			add("http://hover.com");
			add("http://hugeurl.com");
			add("http://hurl.it");
			add("http://icanhaz.com");
			add("http://idek.net");
			add("http://ilix.in");
			add("http://inreply.to");
			add("http://is.gd");
			add("http://iscool.net");
			add("http://iterasi.net");
			add("http://its.my");
			add("http://ix.lt");
			add("http://j.mp");
			add("http://jijr.com");
			add("http://jmp2.net");
			add("http://just.as");
			add("http://kissa.be");
			add("http://kl.am");
			add("http://klck.me");
			add("http://korta.nu");
			add("http://krunchd.com");
			add("http://l9k.net");
			add("http://lat.ms");
			add("http://liip.to");
			add("http://liltext.com");
			add("http://lin.cr");
			add("http://linkbee.com");
			add("http://linkbun.ch");
			add("http://liurl.cn");
			add("http://ln-s.net");
			add("http://ln-s.ru");
			add("http://lnk.gd");
			add("http://lnk.in");
			add("http://lnk.ms");
			add("http://lnkd.in");
			add("http://lnkurl.com");
			add("http://loopt.us");
			add("http://lru.jp");
			add("http://lt.tl");
			add("http://lurl.no");
			add("http://macte.ch");
			add("http://mash.to");
			add("http://merky.de");
			add("http://metamark.net");
			add("http://migre.me");
			add("http://minilien.com");
			add("http://miniurl.com");
			add("http://minurl.fr");
			add("http://mke.me");
			add("http://moby.to");
			add("http://moourl.com");
			add("http://mrte.ch");
			add("http://myloc.me");
			add("http://myurl.in");
			add("http://n.pr");
			add("http://nbc.co");
			add("http://nblo.gs");
			add("http://ne1.net");
			add("http://njx.me");
			add("http://nn.nf");
			add("http://not.my");
			add("http://notlong.com");
			add("http://nsfw.in");
			add("http://nutshellurl.com");
			add("http://nxy.in");
			add("http://nyti.ms");
			add("http://o-x.fr");
			add("http://oc1.us");
			add("http://om.ly");
			add("http://omf.gd");
			add("http://omoikane.net");
			add("http://on.cnn.com");
			add("http://on.mktw.net");
			add("http://orz.se");
			add("http://ow.ly");
			add("http://pd.am");
			add("http://pic.gd");
			add("http://ping.fm");
			add("http://piurl.com");
			add("http://pli.gs");
			add("http://pnt.me");
			add("http://politi.co");
			add("http://poprl.com");
			add("http://post.ly");
			add("http://posted.at");
			add("http://pp.gg");
			add("http://profile.to");
			add("http://ptiturl.com");
			add("http://pub.vitrue.com");
			add("http://qicute.com");
			add("http://qlnk.net");
			add("http://qte.me");
			add("http://qu.tc");
			add("http://quip-art.com");
			add("http://r.im");
			add("http://rb6.me");
			add("http://read.bi");
			add("http://readthis.ca");
			add("http://reallytinyurl.com");
			add("http://redir.ec");
			add("http://redirects.ca");
			add("http://redirx.com");
			add("http://retwt.me");
			add("http://ri.ms");
			add("http://rickroll.it");
			add("http://riz.gd");
			add("http://rsmonkey.com");
			add("http://rt.nu");
			add("http://ru.ly");
			add("http://rubyurl.com");
			add("http://rurl.org");
			add("http://rww.tw");
			add("http://s4c.in");
			add("http://s7y.us");
			add("http://safe.mn");
			add("http://sdut.us");
			add("http://shar.es");
			add("http://sharein.com");
			add("http://sharetabs.com");
			add("http://shink.de");
			add("http://shorl.com");
			add("http://short.ie");
			add("http://short.to");
			add("http://shortlinks.co.uk");
			add("http://shortna.me");
			add("http://shorturl.com");
			add("http://shoturl.us");
			add("http://shout.to");
			add("http://show.my");
			add("http://shrinkify.com");
			add("http://shrinkr.com");
			add("http://shrinkster.com");
			add("http://shrt.fr");
			add("http://shrt.st");
			add("http://shrten.com");
			add("http://shrunkin.com");
			add("http://shw.me");
			add("http://simurl.com");
			add("http://slate.me");
			add("http://smallr.com");
			add("http://smsh.me");
			add("http://smurl.name");
			add("http://sn.im");
			add("http://snipr.com");
			add("http://snipurl.com");
			add("http://snurl.com");
			add("http://sp2.ro");
			add("http://spedr.com");
			add("http://sqrl.it");
			add("http://srnk.net");
			add("http://srs.li");
			add("http://starturl.com");
			add("http://sturly.com");
			add("http://su.pr");
			add("http://surl.co.uk");
			add("http://surl.hu");
			add("http://t.co");
			add("http://t.lh.com");
			add("http://ta.gd");
			add("http://tbd.ly");
			add("http://tcrn.ch");
			add("http://tgr.me");
			add("http://tgr.ph");
			add("http://thrdl.es");
			add("http://ti.me");
			add("http://tighturl.com");
			add("http://tiniuri.com");
			add("http://tiny.cc");
			add("http://tiny.ly");
			add("http://tiny.pl");
			add("http://tiny123.com");
			add("http://tinyarro.ws");
			add("http://tinylink.in");
			add("http://tinytw.it");
			add("http://tinyuri.ca");
			add("http://tinyurl.com");
			add("http://tinyvid.io");
			add("http://tk.");
			add("http://tl.gd");
			add("http://tmi.me");
			add("http://tnij.org");
			add("http://tny.com");
			add("http://to.");
			add("http://to.ly");
			add("http://togoto.us");
			add("http://totc.us");
			add("http://toysr.us");
			add("http://tpm.ly");
			add("http://tr.im");
			add("http://tr.my");
			add("http://tra.kz");
			add("http://traceurl.com");
			add("http://trunc.it");
			add("http://turo.us");
			add("http://tweetburner.com");
			add("http://twhub.com");
			add("http://twirl.at");
			add("http://twit.ac");
			add("http://twitclicks.com");
			add("http://twitterpan.com");
			add("http://twitterurl.net");
			add("http://twitterurl.org");
			add("http://twitthis.com");
			add("http://twiturl.de");
			add("http://twurl.cc");
			add("http://twurl.nl");
			add("http://u.mavrev.com");
			add("http://u.nu");
			add("http://u6e.de");
			add("http://u76.org");
			add("http://ub0.cc");
			add("http://ulu.lu");
			add("http://updating.me");
			add("http://ur1.ca");
			add("http://url.az");
			add("http://url.co.uk");
			add("http://url.ie");
			add("http://url4.eu");
			add("http://url360.me");
			add("http://urlao.com");
			add("http://urlborg.com");
			add("http://urlbrief.com");
			add("http://urlcover.com");
			add("http://urlcut.com");
			add("http://urlenco.de");
			add("http://urlhawk.com");
			add("http://urli.nl");
			add("http://urlkiss.com");
			add("http://urlot.com");
			add("http://urlpire.com");
			add("http://urls.im");
			add("http://urlshorteningservicefortwitter.com");
			add("http://urlx.ie");
			add("http://urlx.org");
			add("http://urlzen.com");
			add("http://usat.ly");
			add("http://use.my");
			add("http://vb.ly");
			add("http://vgn.am");
			add("http://virl.com");
			add("http://vl.am");
			add("http://w3t.org");
			add("http://w55.de");
			add("http://wapo.st");
			add("http://wapurl.co.uk");
			add("http://wipi.es");
			add("http://wp.me");
			add("http://x.se");
			add("http://x.vu");
			add("http://xaddr.com");
			add("http://xeeurl.com");
			add("http://xr.com");
			add("http://xrl.in");
			add("http://xrl.us");
			add("http://xurl.es");
			add("http://xurl.jp");
			add("http://xzb.cc");
			add("http://y.ahoo.it");
			add("http://yatuc.com");
			add("http://ye.pe");
			add("http://yep.it");
			add("http://yfrog.com");
			add("http://yhoo.it");
			add("http://yiyd.com");
			add("http://youtu.be");
			add("http://yuarel.com");
			add("http://yweb.com");
			add("http://z0p.de");
			add("http://zi.ma");
			add("http://zi.mu");
			add("http://zi.pe");
			add("http://zipmyurl.com");
			add("http://zud.me");
			add("http://zurl.ws");
			add("http://zz.gd");
			add("http://zzang.kr");
			add("http://›.ws");
			add("http://✩.ws");
			add("http://✿.ws");
			add("http://❥.ws");
			add("http://➔.ws");
			add("http://➞.ws");
			add("http://➡.ws");
			add("http://➨.ws");
			add("http://➯.ws");
			add("http://➹.ws");
			add("http://➽.ws");
		}
	};

	/*
	 * network
	 */
	public static InputStream getInputEncoding(URLConnection connection)
			throws IOException {
		InputStream in;
		// Chooses the stream wrapper from Content-Encoding, ignoring case. An absent or
		// unrecognised encoding returns the raw stream. GZIPInputStream reads the gzip header in
		// its constructor, so a bad header fails here with an IOException.
		String contentEncoding = connection.getContentEncoding();
		// HTTP's deflate is zlib-wrapped data, which the default Inflater reads.
		if (contentEncoding != null
				&& contentEncoding.equalsIgnoreCase("gzip")) {
			in = new GZIPInputStream(connection.getInputStream());
		} else if (contentEncoding != null
				&& contentEncoding.equalsIgnoreCase("deflate")) {
			in = new InflaterInputStream(connection.getInputStream(),
					new Inflater());
		} else
			in = connection.getInputStream();
		return in;
	}

	/**
	 * @param link
	 *            source page
	 * @return the Location header if the server answers with a redirect
	 *         (301, 302 or 307), otherwise null
	 * @throws IOException
	 */
	public static String getRedirectedUrl(String link) throws IOException {

		// No timeouts are set on this connection, unlike the other fetch methods.
		URL url = new URL(link);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Following must be off on this instance, or getResponseCode would report the final
		// target's status and no 3xx code would reach the switch.
		connection.setInstanceFollowRedirects(false);
		int rCode = connection.getResponseCode();
		switch (rCode) {
		case HttpURLConnection.HTTP_MOVED_PERM:
		case HttpURLConnection.HTTP_MOVED_TEMP:
		case 307:
			// The Location value is returned as sent, so it may be relative; getAbsolutTrueUrl can
			// resolve it against link.
			return connection.getHeaderField("Location");
		default:
			return null;
		}
	}

	/**
	 * Uses the text/application listener, so binary content types yield null.
	 */
	public static String getStringFromUri(String httpUri) {
		return getStringFromUri(httpUri, onTextContentTypelistener);
	}

	public static String getStringFromUri(String httpUri,
			OnStreamContentListener listener) {
		InputStream in = null;
		try {
			//download
			int tries = 0;
			// Makes up to two attempts with no pause between them. A rejected content type also
			// returns null, so it is requested twice as well.
			while (tries < 2) {
				in = getStreamFromUri(httpUri, listener);
				if (in != null)
					break;
				tries++;
			}
			if (in == null)
				return null;

			//read
			StringBuilder sb = new StringBuilder();
			// Characters are copied in chunks of 512 until read returns -1 at end of stream.
			char[] cbuf = new char[512];
			int rsize = 0;
			// No charset is passed, so bytes are decoded with the platform default charset; the
			// charset named in Content-Type is not used.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));
			while ((rsize = reader.read(cbuf)) >= 0)
				sb.append(cbuf, 0, rsize);
			// Closing the reader also closes the wrapped response stream.
			reader.close();
			return sb.toString();
		} catch (MalformedURLException e) {
			System.out.println("Error! Can't download url: " + httpUri);
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			// Reached when reading fails midway. The partly filled text is discarded and null is
			// returned, just as for a failed download.
			System.out.println("Error! Can't download url: " + httpUri);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Hooks for getStreamFromUriEx. setRequests runs before the connection is made, and
	 * correctContentType receives the response Content-Type, which may be null. Returning false
	 * makes the fetch return null.
	 */
	public static interface OnStreamContentListener {
		public void setRequests(URLConnection connection);

		public boolean correctContentType(String contentType);
	}
}
