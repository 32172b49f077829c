/*
 * Stand-in for Adobe's native reader library (libadobe_rmsdk, loaded by PdfBookReader with
 * System.loadLibrary("adobe_rmsdk")), which exists only on the device. Under Robolectric the
 * native methods of PdfBookReader come here: the PDF work is handed to Apache PDFBox, an EPUB
 * is opened plainly (one blank page per spine item, title and author from its package file),
 * and the DRM calls stand for Adobe's licence server: they always refuse.
 *
 * Conventions, as the callers use them:
 * - pages are numbered from 1; a handle is never 0 (0 means "not open");
 * - a location is "#pdfloc(N)" for a PDF page and "epubcfi(/6/2N)" for the N-th spine item of an
 *   EPUB; decoding in mode 3 goes to the location given, if it can be read;
 * - pixels are ARGB_8888 ints, one per pixel, rows of getpdfwidth() (as Bitmap.setPixels and
 *   Bitmap.createBitmap(int[]...) take them): pdfDecodeImageSlice returns them, epubDecodeImageSlice
 *   writes them into the caller's flip buffer.
 */
package org.geometerplus.fbreader.formats.pdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.geometerplus.android.fbreader.PdfUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Implements(value = PdfBookReader.class, isInAndroidSdk = false)
public class ShadowPdfBookReader {
	private static final String DC = "http://purl.org/dc/elements/1.1/";
	// an EPUB page has no size of its own: when the caller leaves a side at 0, pages are 3:4
	private static final float EPUB_PAGE_W = 600f, EPUB_PAGE_H = 800f;
	private static final Pattern PDF_LOC = Pattern.compile("#pdfloc\\((\\d{1,9})\\)");
	private static final Pattern EPUB_LOC = Pattern.compile("epubcfi\\(/6/(\\d{1,9})\\)");
	private static final String REFUSED = "Adobe's licence server is not reachable from here: ";
	// how render() treats a width and a height that are both given
	private static final int PAD = 0, FIT = 1, STRETCH = 2;

	private static final Map<Integer, Doc> docs = new HashMap<Integer, Doc>();
	private static int nextHandle = 1;
	private static int lastOpenError = PdfUtil.OPEN_ERROR;

	/** One open document: a PDF (pdf != null) or an EPUB. */
	private static final class Doc {
		PDDocument pdf;
		PDFRenderer renderer;
		int pageCount;
		final String[] info = new String[8];	// by PDFDocInfo index
		int page = 1;	// page last decoded
		int width, height;	// size of the last render
		int decodeWidth, decodeHeight;	// size of the page inside the last render
		int[] margins = new int[4];	// top, right, bottom, left
		int background = 0xffffffff, foreground = 0xff000000;
		int[] whiteEdge = new int[5];	// enable, left, right, top, bottom
		final List<PDOutlineItem> outline = new ArrayList<PDOutlineItem>();	// handle = index + 1
		final Map<COSBase, Integer> outlineHandles = new IdentityHashMap<COSBase, Integer>();

		String location() {
			return pdf != null ? "#pdfloc(" + page + ")" : "epubcfi(/6/" + (2 * page) + ")";
		}

		int clamp(int p) {
			return Math.max(1, Math.min(p, pageCount));
		}
	}

	@Resetter
	public static void reset() {
		synchronized (docs) {
			for (Doc d : docs.values()) {
				closeQuietly(d);
			}
			docs.clear();
			lastOpenError = PdfUtil.OPEN_ERROR;
		}
	}

	private static Doc doc(int handle) {
		synchronized (docs) {
			return docs.get(handle);
		}
	}

	/** Runs f on the open document, under its lock; none when the handle is not open. */
	private static <T> T with(int handle, T none, Function<Doc, T> f) {
		Doc d = doc(handle);
		if (d == null) {
			return none;
		}
		synchronized (d) {
			return f.apply(d);
		}
	}

	private static void closeQuietly(Doc d) {
		if (d.pdf != null) {
			try {
				d.pdf.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}

	// ---------------------------------------------------------------- open, close, state

	@Implementation
	protected int pdfOpen(String pdfPath, String uuid) {
		Doc d = null;
		File file = pdfPath == null ? null : new File(pdfPath);
		if (file != null && file.isFile()) {
			try {
				d = pdfIsPdf(pdfPath) ? openPdf(file) : openEpub(file);
			} catch (Exception e) {
				d = null;
			}
		}
		synchronized (docs) {
			if (d == null || d.pageCount <= 0) {
				if (d != null) {
					closeQuietly(d);
				}
				lastOpenError = PdfUtil.OPEN_ERROR;
				return 0;
			}
			int handle = nextHandle++;
			docs.put(handle, d);
			lastOpenError = PdfUtil.OPEN_SUCCESS;
			return handle;
		}
	}

	private static Doc openPdf(File file) throws IOException {
		Doc d = new Doc();
		d.pdf = Loader.loadPDF(file);
		try {
			d.renderer = new PDFRenderer(d.pdf);
			d.pageCount = d.pdf.getNumberOfPages();
			PDDocumentInformation in = d.pdf.getDocumentInformation();
			d.info[0] = in.getTitle();
			d.info[1] = in.getSubject();
			d.info[2] = in.getKeywords();
			d.info[3] = in.getAuthor();
			d.info[4] = in.getCreator();
			d.info[5] = in.getProducer();
			d.info[6] = in.getCOSObject().getString("CreationDate");
			d.info[7] = in.getCOSObject().getString("ModDate");
		} catch (RuntimeException e) {
			closeQuietly(d);
			throw e;
		}
		return d;
	}

	/** META-INF/container.xml names the package file; its spine gives the pages. */
	private static Doc openEpub(File file) throws Exception {
		try (ZipFile zip = new ZipFile(file)) {
			Document container = parseXml(zip, "META-INF/container.xml");
			NodeList roots = container.getElementsByTagNameNS("*", "rootfile");
			if (roots.getLength() == 0) {
				return null;
			}
			Document opf = parseXml(zip, ((Element) roots.item(0)).getAttribute("full-path"));
			Doc d = new Doc();
			NodeList spines = opf.getElementsByTagNameNS("*", "spine");
			if (spines.getLength() > 0) {
				d.pageCount = ((Element) spines.item(0)).getElementsByTagNameNS("*", "itemref").getLength();
			}
			d.info[0] = dcText(opf, "title");
			d.info[1] = dcText(opf, "subject");
			d.info[3] = dcText(opf, "creator");
			d.info[6] = dcText(opf, "date");
			return d;
		}
	}

	private static Document parseXml(ZipFile zip, String name) throws Exception {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			throw new IOException("no " + name);
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		try {
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// a parser without that feature does not fetch DTDs
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		try (InputStream in = zip.getInputStream(entry)) {
			return builder.parse(in);
		}
	}

	private static String dcText(Document opf, String name) {
		NodeList list = opf.getElementsByTagNameNS(DC, name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	@Implementation
	protected void pdfClose(int nativeDoc) {
		Doc d;
		synchronized (docs) {
			d = docs.remove(nativeDoc);
		}
		if (d != null) {
			synchronized (d) {
				closeQuietly(d);
			}
		}
	}

	/** Frees what one decode kept; the pixels are handed over at once, so nothing is kept. */
	@Implementation
	protected void pdfRelease(int nativeDoc) {
	}

	/** Decoding is done on the caller's thread, in one go: there is nothing running to cancel. */
	@Implementation
	protected void pdfCancal(int nativeDoc) {
	}

	@Implementation
	protected int pdfGetDocErrCode(int nativeDoc) {
		if (nativeDoc == 0) {
			synchronized (docs) {
				return lastOpenError;
			}
		}
		return with(nativeDoc, PdfUtil.OPEN_ERROR, d -> PdfUtil.OPEN_SUCCESS);
	}

	@Implementation
	protected static boolean isReading() {
		synchronized (docs) {
			return !docs.isEmpty();
		}
	}

	@Implementation
	protected static boolean pdfIsPdf(String pdfPath) {
		try (InputStream in = new FileInputStream(pdfPath)) {
			return new String(in.readNBytes(5), StandardCharsets.ISO_8859_1).equals("%PDF-");
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	@Implementation
	protected int pdfGetPageCount(int nativeDoc) {
		return with(nativeDoc, 0, d -> d.pageCount);
	}

	/** The array is the caller's work buffer for the native decoder; the count is the answer. */
	@Implementation
	protected int pdfGetPageCountExt(int nativeDoc, int[] colorArray) {
		return pdfGetPageCount(nativeDoc);
	}

	@Implementation
	protected String pdfGetInfo(int nativeDoc, int index) {
		return with(nativeDoc, "", d -> index < 0 || index >= d.info.length || d.info[index] == null ? "" : d.info[index]);
	}

	// ---------------------------------------------------------------- pages and locations

	@Implementation
	protected int getpdfwidth(int nativeDoc) {
		return with(nativeDoc, 0, d -> d.width);
	}

	@Implementation
	protected int getpdfheigth(int nativeDoc) {
		return with(nativeDoc, 0, d -> d.height);
	}

	@Implementation
	protected int getpdfDecodewidth(int nativeDoc) {
		return with(nativeDoc, 0, d -> d.decodeWidth);
	}

	@Implementation
	protected int getpdfDecodeheigth(int nativeDoc) {
		return with(nativeDoc, 0, d -> d.decodeHeight);
	}

	@Implementation
	protected int getpdfpageindex(int nativeDoc) {
		return with(nativeDoc, 0, d -> d.page);
	}

	/** -1 first page, 1 last page, 0 in between, -2 the only page. */
	@Implementation
	protected int getpdfpageflag(int nativeDoc) {
		return with(nativeDoc, 0, d -> d.pageCount == 1 ? -2 : d.page == 1 ? -1 : d.page == d.pageCount ? 1 : 0);
	}

	@Implementation
	protected String pdfGetCurLocBookmark(int nativeDoc) {
		return with(nativeDoc, "", Doc::location);
	}

	/** The page a location names, or 0 when it names none. */
	private static int pageOfLocation(String location) {
		if (location == null) {
			return 0;
		}
		Matcher m = PDF_LOC.matcher(location);
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		}
		m = EPUB_LOC.matcher(location);
		return m.find() ? Integer.parseInt(m.group(1)) / 2 : 0;
	}

	/** Mode 3 goes to the location given (when it names a page); otherwise to pageIndex. */
	private static int target(Doc d, int pageIndex, int mode, String location) {
		int page = mode == 3 ? pageOfLocation(location) : 0;
		return d.clamp(page > 0 ? page : pageIndex);
	}

	@Implementation
	protected int[] pdfDecodeImage(int nativeDoc, int pageIndex, int flags, int screen_width, int screen_heigth, int rotate) {
		return pdfDecodeImageSlice(nativeDoc, pageIndex, flags, screen_width, screen_heigth, rotate, -1, -1, -1, -1, "");
	}

	@Implementation
	protected int[] pdfDecodeImageSlice(int nativeDoc, int pageIndex, int flags, int screen_width, int screen_heigth,
			int rotate, int sliceX, int sliceY, int sliceW, int sliceH, String strBookMark) {
		return with(nativeDoc, null, d -> {
			int page = target(d, pageIndex, rotate, strBookMark);
			BufferedImage image = render(d, page, screen_width, screen_heigth, PAD);
			if (image == null) {
				return null;
			}
			d.page = page;
			return image.getRGB(0, 0, d.width, d.height, null, 0, d.width);
		});
	}

	/**
	 * Modes (the rotate argument) as the reader uses them: 0 and 1 decode pageIndex, 3 decodes the
	 * location strBookMark, 2 (with no buffer) only moves to pageIndex. Returns 0 on success.
	 */
	@Implementation
	protected int epubDecodeImageSlice(int nativeDoc, int pageIndex, int flags, int screen_width, int screen_heigth,
			int rotate, int sliceX, int sliceY, int sliceW, int sliceH, String strBookMark, int[] flipbuffer) {
		return with(nativeDoc, -1, d -> {
			int page = target(d, pageIndex, rotate, strBookMark);
			if (flipbuffer != null) {
				BufferedImage image = render(d, page, screen_width, screen_heigth, PAD);
				if (image == null) {
					return -1;
				}
				image.getRGB(0, 0, d.width, Math.min(d.height, flipbuffer.length / d.width), flipbuffer, 0, d.width);
			}
			d.page = page;
			return 0;
		});
	}

	/**
	 * Renders a page (1-based) at w x h. A side given as 0 follows the page's proportions; with
	 * both given the page keeps its proportions, centred on the background (PAD) or alone (FIT),
	 * or fills exactly w x h (STRETCH). Records the sizes for getpdfwidth/getpdfheigth and the
	 * size of the page inside the render for getpdfDecodewidth/getpdfDecodeheigth.
	 */
	private static BufferedImage render(Doc d, int page, int w, int h, int mode) {
		float pw = EPUB_PAGE_W, ph = EPUB_PAGE_H;
		if (d.pdf != null) {
			PDPage pdPage = d.pdf.getPage(page - 1);
			PDRectangle box = pdPage.getCropBox();
			boolean turned = pdPage.getRotation() % 180 != 0;
			pw = turned ? box.getHeight() : box.getWidth();
			ph = turned ? box.getWidth() : box.getHeight();
			if (pw <= 0 || ph <= 0) {
				return null;
			}
		}
		int cw, ch;
		if (w <= 0 && h <= 0) {
			w = cw = Math.round(pw);
			h = ch = Math.round(ph);
		} else if (w <= 0) {
			w = cw = Math.max(1, Math.round(h * pw / ph));
			ch = h;
		} else if (h <= 0) {
			h = ch = Math.max(1, Math.round(w * ph / pw));
			cw = w;
		} else if (mode != STRETCH) {
			float s = Math.min(w / pw, h / ph);
			cw = Math.max(1, Math.round(pw * s));
			ch = Math.max(1, Math.round(ph * s));
			if (mode == FIT) {
				w = cw;
				h = ch;
			}
		} else {
			cw = w;
			ch = h;
		}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		try {
			g.setColor(new Color(d.background, true));
			g.fillRect(0, 0, w, h);
			if (d.pdf != null) {
				BufferedImage img = d.renderer.renderImage(page - 1, Math.max(cw / pw, ch / ph));
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(img, (w - cw) / 2, (h - ch) / 2, cw, ch, null);
			}
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			g.dispose();
		}
		d.width = w;
		d.height = h;
		d.decodeWidth = cw;
		d.decodeHeight = ch;
		return out;
	}

	@Implementation
	protected String pdfDecodeText(int nativeDoc, int pageIndex, int flags) {
		return with(nativeDoc, "", d -> {
			if (d.pdf == null || pageIndex < 1 || pageIndex > d.pageCount) {
				return "";	// EPUB pages are blank here
			}
			try {
				PDFTextStripper stripper = new PDFTextStripper();
				stripper.setStartPage(pageIndex);
				stripper.setEndPage(pageIndex);
				return stripper.getText(d.pdf);
			} catch (IOException e) {
				return "";
			}
		});
	}

	/** Writes the page as a JPEG; trueScale != 0 keeps the page's proportions inside w x h. */
	@Implementation
	protected int JNI_pdfdecodejpg(int nativeDoc, int pageIndex, String pPicPathUTF8, int quality, int width, int height, int trueScale) {
		Doc d = doc(nativeDoc);
		if (d == null || pPicPathUTF8 == null || pageIndex < 1 || pageIndex > d.pageCount) {
			return -1;
		}
		synchronized (d) {
			BufferedImage image = render(d, pageIndex, width, height, trueScale != 0 ? FIT : STRETCH);
			if (image == null) {
				return -1;
			}
			BufferedImage rgb = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
			rgb.setRGB(0, 0, d.width, d.height, image.getRGB(0, 0, d.width, d.height, null, 0, d.width), 0, d.width);
			Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
			if (!writers.hasNext()) {
				return -1;
			}
			ImageWriter writer = writers.next();
			File file = new File(pPicPathUTF8);
			file.delete();
			try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
				if (out == null) {
					return -1;
				}
				ImageWriteParam param = writer.getDefaultWriteParam();
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(Math.max(0, Math.min(quality, 100)) / 100f);
				writer.setOutput(out);
				writer.write(null, new IIOImage(rgb, null, null), param);
				return 0;
			} catch (IOException e) {
				return -1;
			} finally {
				writer.dispose();
			}
		}
	}

	// ---------------------------------------------------------------- outline

	/** The children of an outline node: 0 is the document's outline root. */
	private static List<PDOutlineItem> children(Doc d, int parentItem) {
		List<PDOutlineItem> list = new ArrayList<PDOutlineItem>();
		PDOutlineNode parent;
		if (parentItem == 0) {
			parent = d.pdf == null ? null : d.pdf.getDocumentCatalog().getDocumentOutline();
		} else {
			parent = parentItem > 0 && parentItem <= d.outline.size() ? d.outline.get(parentItem - 1) : null;
		}
		if (parent == null) {
			return list;
		}
		Map<COSBase, Boolean> seen = new IdentityHashMap<COSBase, Boolean>();
		for (PDOutlineItem item = parent.getFirstChild(); item != null; item = item.getNextSibling()) {
			if (seen.put(item.getCOSObject(), Boolean.TRUE) != null) {
				break;	// a broken outline that loops
			}
			list.add(item);
		}
		return list;
	}

	private static PDOutlineItem item(Doc d, int itemHandle) {
		return itemHandle > 0 && itemHandle <= d.outline.size() ? d.outline.get(itemHandle - 1) : null;
	}

	@Implementation
	protected int JNI_getParentofChildItemNum(int nativeDoc, int parentItem) {
		return with(nativeDoc, 0, d -> children(d, parentItem).size());
	}

	@Implementation
	protected int JNI_PdfGetOutLineItem(int nativeDoc, int parentItem, int itemIndex) {
		return with(nativeDoc, 0, d -> {
			List<PDOutlineItem> list = children(d, parentItem);
			if (itemIndex < 0 || itemIndex >= list.size()) {
				return 0;
			}
			PDOutlineItem item = list.get(itemIndex);
			Integer handle = d.outlineHandles.get(item.getCOSObject());
			if (handle == null) {
				d.outline.add(item);
				handle = d.outline.size();
				d.outlineHandles.put(item.getCOSObject(), handle);
			}
			return handle;
		});
	}

	@Implementation
	protected String JNI_PdfGetOutLineItemContent(int nativeDoc, int itemHandle) {
		String title = with(nativeDoc, null, d -> item(d, itemHandle) == null ? null : item(d, itemHandle).getTitle());
		return title == null ? "" : title;
	}

	/** 1-based page the item leads to, 0 when it leads to no page of this document. */
	@Implementation
	protected int JNI_PdfGetPageNumOfOutlineItem(int nativeDoc, int itemHandle) {
		return with(nativeDoc, 0, d -> {
			try {
				PDPage page = item(d, itemHandle) == null ? null : item(d, itemHandle).findDestinationPage(d.pdf);
				return page == null ? 0 : d.pdf.getPages().indexOf(page) + 1;
			} catch (IOException | RuntimeException e) {
				return 0;
			}
		});
	}

	@Implementation
	protected String JNI_PdfGetBookmarkOfOutlineItem(int nativeDoc, int itemHandle) {
		int page = JNI_PdfGetPageNumOfOutlineItem(nativeDoc, itemHandle);
		return page > 0 ? "#pdfloc(" + page + ")" : "";
	}

	// ---------------------------------------------------------------- settings, kept

	@Implementation
	protected void setpdfMargins(int nativeDoc, int top, int right, int bottom, int left) {
		with(nativeDoc, null, d -> d.margins = new int[] { top, right, bottom, left });
	}

	@Implementation
	protected void pdfSetBackgroundAndFontsColor(int nativeDoc, int r, int g, int b, int f_r, int f_g, int f_b) {
		with(nativeDoc, null, d -> {
			d.background = 0xff000000 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
			return d.foreground = 0xff000000 | (f_r & 0xff) << 16 | (f_g & 0xff) << 8 | (f_b & 0xff);
		});
	}

	@Implementation
	protected int pdfEnableCutWhiteEdge(int nativeDoc, int enable, int left, int right, int top, int bottom) {
		return with(nativeDoc, -1, d -> {
			d.whiteEdge = new int[] { enable, left, right, top, bottom };
			return 0;
		});
	}

	// ---------------------------------------------------------------- DRM: the licence server, which refuses

	@Implementation
	protected String drmActivation(String id, String password, String error) {
		return REFUSED + "activation refused";
	}

	@Implementation
	protected String drmFulfillment(String acsm, String error) {
		return REFUSED + "fulfillment refused";
	}

	@Implementation
	protected double drmReportProgress() {
		return 0;
	}
}
