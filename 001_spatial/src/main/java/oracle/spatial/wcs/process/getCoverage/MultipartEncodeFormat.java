/*
 * Builds a WCS GetCoverage response by running a GDAL translation of the coverage into a temporary
 * file or directory, then sending the result in one of three shapes: a multipart body with the GML
 * description first and the raster data second, a zip archive, or the single raw file.
 * writeResponse drives the flow and must call generateCoverageData first, because that call sets
 * the shared fields file and fileNameArray. generateZip and writeCoverageData both read those
 * fields. writeRangeSet writes a cid reference that matches the Content-ID of the data part.
 * Temporary output is deleted in writeResponse's finally block, and also file by file while a zip
 * is streamed.
 */
package oracle.spatial.wcs.process.getCoverage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.security.ChecksumHelper;
import oracle.spatial.wcs.Config;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.coverage.LayerInfo;
import oracle.spatial.wcs.servlet.WCSResponseInterface;
import oracle.spatial.wcs.util.SessionBasedLogging;
import oracle.spatial.wcs.util.Util;

/**
 * Instances are single-use per response, since file and fileNameArray keep the GDAL output of the
 * last generateCoverageData call.
 */
public class MultipartEncodeFormat extends AbstractCoverageWriter {
	/**
	 * Part headers are raw bytes with "\n" line ends, written directly into the response body.
	 */
	private static final byte[] CONTENT_DISPOSITION = "\nContent-Disposition: inline\n".getBytes();
	private static final byte[] CONTENT_ID = "\nContent-ID: ".getBytes();
	private static final byte[] CONTENT_TRANSFER_ENCODING = "\nContent-Transfer-Encoding: binary".getBytes();
	private static final byte[] CONTENT_DESCRIPTION = "\nContent-Description: coverage data".getBytes();
	private static final String CONTENT_TYPE = "Content-Type";
	private static final byte[] CONTENT_TYPE_BYTES = (CONTENT_TYPE + ": ").getBytes();
	/**
	 * Delimits parts and must match boundary=wcs in MULTIPART_CONTENT_TYPE.
	 */
	private static final byte[] BUNDARY = "--wcs\n".getBytes();
	private static final byte[] FIRST_PART_HEADER = ("Content-type: application/gml+xml\nContent-ID: GML-Part\n")
			.getBytes();
	private static final byte[] LINE_BREAK = "\n".getBytes();
	private static final String GEOR_GDAL_PREFIX = "geor:";
	private static final String SLASH_SEPARATOR = "/";
	private static final String AT_SEPARATOR = "@";
	private static final String COMMA_SEPARATOR = ",";
	private static final String IMG_PREFIX = "img";
	private static final String MULTIPART_CONTENT_TYPE = "Multipart/Related; boundary=wcs; start=\"GML-Part\"; type=\"application/gml+xml\"";
	private GDALDriver.GDALEncodeFormat gef;
	private ResponseFormat responseFormat;
	/**
	 * Temporary GDAL output, either a single file or, for the MFF2 driver, a directory.
	 */
	private File file = null;
	/**
	 * Names of the files GDAL produced, relative to the directory of file or to file itself when
	 * it is a directory.
	 */
	private String[] fileNameArray;

	/**
	 * Output choice for writeResponse: multipart wins over compressed, and compressed forces a zip
	 * even for one file.
	 */
	public static class ResponseFormat {
		private boolean multipart;
		private boolean compressed;

		public void setMultipart(boolean multipart) {
			this.multipart = multipart;
		}

		public void setCompressed(boolean compressed) {
			this.compressed = compressed;
		}

		public boolean isMultipart() {
			return multipart;
		}

		public boolean isCompressed() {
			return compressed;
		}

	}

	// Constructor
	public MultipartEncodeFormat(AbstractCoverage cov, WCSResponseInterface res, GDALDriver.GDALEncodeFormat gef,
			ResponseFormat responseFormat) throws XMLStreamException, FactoryConfigurationError {
		super(cov, res);
		this.gef = gef;
		this.writeXlinkNS = true;
		this.responseFormat = responseFormat;
	}

	// Write rangeSet
	@Override
	public void writeRangeSet() throws XMLStreamException {

		// write rangeSet start element
		writer.writeStartElement("http://www.opengis.net/gml/3.2", "rangeSet");

		// write File element
		writer.writeStartElement("http://www.opengis.net/gml/3.2", "File");

		// write rangeParameters
		writer.writeStartElement("http://www.opengis.net/gml/3.2", "rangeParameters");
		// Built from the same sanitized coverageId plus extension as the Content-ID in
		// writeResponse, so coverage C1 with extension .tif refers to the part with ID C1.tif,
		// assuming sanitize leaves it unchanged.
		writer.writeAttribute("http://www.w3.org/1999/xlink", "href",
				"cid:" + DataValidator.sanitize(cov.getCoverageId() + gef.getExtension(), true));
		// The role attribute is written only when the encode format defines one.
		if (gef.getXlinkRole() != null) {
			writer.writeAttribute("http://www.w3.org/1999/xlink", "role", gef.getXlinkRole());
		}
		writer.writeAttribute("http://www.w3.org/1999/xlink", "arcrole", "fileReference");
		writer.writeEndElement();

		// write fileReference
		writer.writeStartElement("http://www.opengis.net/gml/3.2", "fileReference");
		writer.writeCharacters("cid:" + DataValidator.sanitize(cov.getCoverageId() + gef.getExtension(), true));
		writer.writeEndElement();

		// write fileStructure
		writer.writeStartElement("http://www.opengis.net/gml/3.2", "fileStructure");
		writer.writeEndElement();

		// write mimetype
		writer.writeStartElement("http://www.opengis.net/gml/3.2", "mimeType");
		writer.writeCharacters(DataValidator.sanitize(gef.getMimeType(), true));
		writer.writeEndElement();

		// write File end element
		writer.writeEndElement();

		// write rangeSet end element
		writer.writeEndElement();
	}

	/**
	 * Order matters: generating the data first lets failures become OWS exceptions before any
	 * header or body is written.
	 */
	public void writeResponse(String[] options) throws IOException, XMLStreamException, OWSException {
		try {
			generateCoverageData(options);
			if (responseFormat.isMultipart()) {

				// Set Content-type for response
				res.setHeader(CONTENT_TYPE, MULTIPART_CONTENT_TYPE);
				// write Coverage as GML in first part
				res.write(BUNDARY);
				// The GML coverage document forms the first part, identified as GML-Part as the
				// start parameter requires.
				res.write(FIRST_PART_HEADER);
				writeCoverage();

				// write coverage data in a following parts
				res.write(LINE_BREAK);
				res.write(BUNDARY);
				res.write(CONTENT_TYPE_BYTES);
				// Headers of the second part, which describe the binary data that
				// writeCoverageData appends right after them.
				res.write(DataValidator.sanitize(gef.getMimeType(), true).getBytes());
				res.write(CONTENT_DESCRIPTION);
				res.write(CONTENT_TRANSFER_ENCODING);
				res.write(CONTENT_ID);
				res.write(DataValidator.sanitize(cov.getCoverageId() + gef.getExtension(), true).getBytes());
				res.write(CONTENT_DISPOSITION);
			} else if (generateZip()) {
				// Set Content-type for response
				res.setHeader(CONTENT_TYPE, "application/x-zip-compressed");
				res.setHeader("Content-Disposition", "attachment; filename=\"" + cov.getCoverageId() + ".zip\"");
			} else {
				// Set Content-type for response
				res.setHeader(CONTENT_TYPE, gef.getMimeType());
				String name = file.getName();
				// The suffix starts at the first dot, so temp file img123.tif gives .tif, and a
				// name without a dot gives an empty suffix.
				String suffix = Util.isEmpty(name) || name.indexOf('.') < 0 ? "" : name.substring(name.indexOf('.'));
				res.setHeader("Content-Disposition", "inline; filename=\"" + cov.getCoverageId() + suffix + "\"");
				res.setHeader("Content-Length", String.valueOf(file.length()));
			}
			// All three branches send their data through this call, and it reads file and
			// fileNameArray.
			writeCoverageData();

			// write end boundary
			if (responseFormat.isMultipart()) {
				res.write(LINE_BREAK);
				res.write(BUNDARY);
			}
		} finally {
			// A directory is expected to be empty here because the zip thread deletes each file
			// after copying it, so any leftovers are logged and removed before the directory
			// itself.
			if (file != null && file.exists()) {
				if (file.isDirectory()) {
					logger.log(Level.SEVERE, "Directory created by GDAL should be empty");
					File[] files = file.listFiles();
					for (File file : files)
						file.delete();
				}
				file.delete();
			}
		}
	}

	/**
	 * Needs fileNameArray, so it is valid only after generateCoverageData.
	 */
	public boolean generateZip() {
		return responseFormat.isCompressed() || fileNameArray.length > 1;
	}

	public void writeCoverageData() throws IOException {

		if (file == null || (!file.exists()))
			throw new FileNotFoundException();
		final String outputfileName = cov.getCoverageId() + gef.getExtension();
		InputStream stream = null;
		try {
			String path;
			// Base path for the entries in fileNameArray.
			if (file.isDirectory()) {
				path = file.getAbsolutePath() + File.separator;
			} else {
				path = file.getParent() + File.separator;
			}
			if (generateZip()) {
				final String[] zFileNameArray = fileNameArray;
				PipedOutputStream pos = new PipedOutputStream();
				stream = new PipedInputStream(pos);
				// A separate thread fills the pipe while AddAttachment drains the other end.
				// Writing and reading on one thread would block once the pipe buffer filled.
				new Thread(new Runnable() {
					@Override
					public void run() {
						ZipOutputStream zos = null;
						try {
							zos = new ZipOutputStream(pos);
							for (String fileName : zFileNameArray) {
								// A lone file takes the coverage-based output name. With several
								// files, each keeps its own extension from the first dot, so
								// img123.hdr becomes C1.hdr.
								if (zFileNameArray.length == 1) {
									zos.putNextEntry(new ZipEntry(outputfileName));
								} else {
									int extensionIndex = fileName.indexOf('.');
									zos.putNextEntry(new ZipEntry(extensionIndex > -1
											? (cov.getCoverageId() + fileName.substring(extensionIndex)) : fileName));
								}
								File f = null;
								FileInputStream input = null;
								try {
									f = new File(path + fileName);
									input = new FileInputStream(f);
									byte[] buffer = new byte[1024];
									int readed;
									while ((readed = input.read(buffer)) > 0) {
										zos.write(buffer, 0, readed);
									}
								} finally {
									Util.close(input);
									// Each source file is deleted once its bytes are copied,
									// whether or not the copy succeeded.
									if (f != null && f.exists())
										f.delete();
								}
							}

						} catch (IOException e) {
							logger.log(Level.SEVERE, "Error creating compressed response", e);
						} finally {
							Util.close(zos);
							Util.close(pos);
						}
					}
				}).start();
			} else {
				stream = new FileInputStream(file);
			}
			res.AddAttachment(gef.getMimeType(), cov.getCoverageId() + gef.getExtension(), stream);
		} finally {
			Util.close(stream);
		}
	}

	/**
	 * Assembles the gdal_translate-style argument array, runs it through VRTCreateCopy, and
	 * records the resulting file names in fileNameArray.
	 */
	public void generateCoverageData(String[] options) throws IOException, OWSException {

		// Create gdal_translate need parameters:
		// gdal_translate -of <Coverage Format> [subwindow or bands]
		// geor:<user>/<password>@<connection string>,<GDAL parameters> <output file>
		String connectionData = GEOR_GDAL_PREFIX + Config.getGdalUser() + SLASH_SEPARATOR
				+ ChecksumHelper.decAsc(Config.getGdalPassword()) + AT_SEPARATOR + Config.getGdalConnectionString()
				+ COMMA_SEPARATOR + cov.getGDALParameters();
		Dim.DimElement[] de = cov.getDimentions().getDimArray();
		// For MFF2 a temp directory name is reserved and then deleted, leaving only the path for
		// GDAL to use.
		if ("MFF2".equals(gef.getGdalDriver())) {
			file = Files.createTempDirectory(Paths.get(Config.getGdalTempDirectory()), "mff2").toFile();
			file.delete();
		} else {
			file = File.createTempFile(IMG_PREFIX, gef.getExtension(),
					Paths.get(Config.getGdalTempDirectory()).toFile());
		}
		// Indexes 0 to 3 are fixed, and index 2 carries the password, which the logging copy below
		// masks.
		String[] arg = new String[] { "-of", gef.getGdalDriver(), connectionData, file.getAbsolutePath() };
		if (cov.isSubset()) {
			// Adds -srcwin xoff yoff xsize ysize, with de[1] giving columns and de[0] rows. Cell
			// range 10 to 50 gives size 40, while 10 to 10 gives 0, which becomes 1 so the window
			// is never empty.
			arg = Arrays.copyOf(arg, 9);
			arg[4] = "-srcwin";
			arg[5] = de[1].cellMin;
			arg[6] = de[0].cellMin;
			int xSize = Integer.valueOf(de[1].cellMax) - Integer.valueOf(de[1].cellMin);
			arg[7] = xSize == 0 ? "1" : String.valueOf(xSize);
			int ySize = Integer.valueOf(de[0].cellMax) - Integer.valueOf(de[0].cellMin);
			arg[8] = ySize == 0 ? "1" : String.valueOf(ySize);
		}
		// Each selected band adds the pair -b number, in the order returned by getLayerInfo.
		if (cov.listBands()) {
			LayerInfo[] info = cov.getLayerInfo();
			int i = arg.length;
			arg = Arrays.copyOf(arg, i + info.length * 2);
			for (LayerInfo layerInfo : info) {
				arg[i++] = "-b";
				arg[i++] = String.valueOf(layerInfo.getLayerNumber());
			}
		}
		// Each creation option adds a -co pair. A null or empty options array adds nothing.
		if (options != null) {
			int i = arg.length;
			arg = Arrays.copyOf(arg, i + options.length * 2);
			for (String o : options) {
				arg[i++] = "-co";
				arg[i++] = o;
			}
		}
		// log the arguments without the database password
		String[] logArg = arg.clone();
		// Only index 2 differs from arg, with **** in place of the password.
		logArg[2] = GEOR_GDAL_PREFIX + Config.getGdalUser() + SLASH_SEPARATOR + "****" + AT_SEPARATOR
				+ Config.getGdalConnectionString() + COMMA_SEPARATOR + cov.getGDALParameters();
		SessionBasedLogging.log(Arrays.toString(logArg));
		// run VRTCreateCopy.createCopy(String[] )
		try {
			VRTCreateCopy.createCopy(arg);
		} catch (IllegalStateException e) {
			throw ExceptionHandler.getOWSException(e.getMessage().trim(), ExceptionHandler.Exception.NoApplicableCode,
					"GDALParameters");
		} catch (Exception e1) {
			throw ExceptionHandler.generateException(e1);
		}
		if (file.isDirectory()) {
			fileNameArray = file.list();
		} else {
			String path = file.getParent() + File.separator;
			String fName = file.getName();
			String extension = gef.getExtension();
			// Strips the known extension to get the base name, so img123.tif with .tif gives
			// img123. Sibling files such as img123.tfw then count as output too.
			final String fileName = Util.isEmpty(extension) ? fName
					: fName.substring(0, fName.length() - extension.length());
			fileNameArray = (new File(path)).list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (!name.startsWith(fileName))
						return false;
					// aux.xml sidecar files are deleted during the listing and left out of the
					// response.
					if (name.endsWith("aux.xml")) {
						new File(path + name).delete();
						return false;
					}
					return true;
				}
			});
		}

	}
}
