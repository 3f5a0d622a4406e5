package com.aerospike.connect.feature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Parses and verifies Aerospike feature key files.
 * A feature key file is constructed using the following rules:
 *  - is plain text
 *  - key/value pairs are separated by whitespace - e.g. key value
 *  - '#' starts a comment that runs to the end of the line
 *  - four metadata keys are reserved:
 *    - feature-key-version <integer>
 *    - serial-number <integer>
 *    - valid-until-date <yyyy-MM-dd>
 *    - valid-until-version (ignored)
 *  - feature keys can be arbitrary other key/value pairs.
 */
public final class FeatureKey {
	/**
	 * defines the name of the feature to be checked.
	 *
	 */
	public enum Feature {
		/**
		 * This string is the key looked up in the file's feature pairs, so it must match the
		 * file's spelling exactly.
		 */
		KAFKA_CONNECTOR("mesg-kafka-connector");

		private String name;

		Feature(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private static final String PROD_KEY = "MIH1MIGuBgcqhkjOPQIBMIGiAgEBMCwGByqGSM49AQECIQD////////////////////////////////////+///8LzAGBAEABAEHBEEEeb5mfvncu6xVoGKVzocLBwKb/NstzijZWfKBWxb4F5hIOtp3JqPEZV2k+/wOEQio/Re0SKaFVBmcR9CP+xDUuAIhAP////////////////////66rtzmr0igO7/SXozQNkFBAgEBA0IABLX27tWRnj30mLpNc7kzfu5vzHI9NbZBoIRn4m3vFx3upT4MKwVKi+qX5x8i6l7HISTZPxPMDxY8oyiQJXXWs4A=";
	private static final int PROD_KEY_VERSION = 1;

	/**
	 * The test constructor requires feature-key-version in the content to equal this value;
	 * production files must carry PROD_KEY_VERSION.
	 */
	private static final int TEST_KEY_VERSION = -99;

	private final Signature sigVerifier;
	private final int keyVersion;

	/**
	 * Only horizontal whitespace separates key from value; one or more of these characters count
	 * as a single separator.
	 */
	private static final Pattern SPACE = Pattern.compile("[ \\t\\f\\v]+");
	private static final Pattern COMMENT = Pattern.compile("#.*");
	/**
	 * Both markers are compared against the raw line before comment removal and trimming, so any
	 * extra whitespace on a marker line stops it from matching.
	 */
	private static final String SIGNATURE_START = "----- SIGNATURE ------------------------------------------------";
	private static final String SIGNATURE_END = "----- END OF SIGNATURE -----------------------------------------";

	private static final DateFormat DATE_FORMAT;
	static {
		// Registered once at class load; the "BC" provider lookups in initSignatureVerifier fail
		// without it.
		Security.addProvider(new BouncyCastleProvider());
		DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	}

	private final String path;

	private LineNumberReader lines;
	private Map<String, String> features = new HashMap<>();
	private int version;
	private int serialNo;
	private Date validUntil;

	/**
	 * Built from the parsed pairs rather than the raw text, so comments, blank lines and spacing
	 * do not affect the signature, but key order does.
	 */
	private StringBuffer signedContent = new StringBuffer();
	private StringBuffer signature = new StringBuffer();

	/**
	 * Loads and verifies a feature key file at a given URL.
	 *
	 * @param featureFile URL to feature key file.
	 * @throws FeatureKeyException if there is a problem loading and verifying feature key file.
	 */
	public FeatureKey(URL featureFile) throws FeatureKeyException, IOException {
		this(new InputStreamReader(featureFile.openStream()), featureFile.toString(), PROD_KEY, PROD_KEY_VERSION);
	}

	/**
	 * Loads and verifies a feature key file.
	 *
	 * @param  featureFile feature key file.
	 * @throws FeatureKeyException if there is a problem loading and verifying feature key file.
	 */
	public FeatureKey(File featureFile) throws FeatureKeyException, FileNotFoundException {
		this(new FileReader(featureFile), featureFile.getPath(), PROD_KEY, PROD_KEY_VERSION);
	}

	/**
	 * Returns the path of the source of this loaded FeatureKey.
	 *
	 * @return path of the source (e.g. filename, URL) of this loaded FeatureKey
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the feature key format version.
	 */
	public int getFeatureKeyVersion() {
		return version;
	}

	/**
	 * Returns the serial number associated with the feature key.
	 */
	public int getSerialNumber() {
		return serialNo;
	}

	/**
	 * Returns the date until which the feature key is valid, if null, never expires.
	 */
	public Date getValidUntil() {
		return validUntil;
	}

	/**
	 * Returns true if a feature is enabled in a loaded feature key.
	 */
	public boolean featureEnabled(Feature feat) {
		return features.containsKey(feat.getName());
	}

	/**
	 * Returns true if a feature is enabled in a loaded feature key.
	 */
	public boolean featureEnabled(String feature) {
		return features.containsKey(feature);
	}

	/**
	 * Returns the value associated with a feature in a loaded feature key.
	 * If feature is not enabled, returns null
	 */
	public String featureValue(Feature feat) {
		return features.get(feat.getName());
	}

	/**
	 * Returns the value associated with a feature in a loaded feature key.
	 * If feature is not enabled, returns null
	 */
	public String featureValue(String feature) {
		return features.get(feature);
	}

	/* Private APIs */

	/**
	 * Loads and verifies a feature key, contents passed in as Reader.
	 *
	 * @param  path path or identifier of contents being read.
	 * @param  keyBase64 base64 encoded public key used to verify contents.
	 * @param  keyVersion format version of feature key.
	 * @throws FeatureKeyException if there is a problem loading and verifying feature key file.
	 */
	private FeatureKey(Reader input, String path, String keyBase64, int keyVersion) throws FeatureKeyException {
		// Kept as a field so error messages can report the line being read when parsing fails.
		this.lines = new LineNumberReader(input);
		this.path = path;
		this.sigVerifier = initSignatureVerifier(keyBase64);
		this.keyVersion = keyVersion;

		try {
			process(lines);
		}
		catch (IOException e) {
			throw new FeatureKeyException(e, "Unable to read feature key from %s", path);
		}
	}

	private Signature initSignatureVerifier(String keyBase64) throws FeatureKeyException {
		try {
			KeyFactory factory = KeyFactory.getInstance("ECDSA", "BC");

			/* re-create public key from base64 encoded string */
			byte[] pubKeyBytes = Base64.getDecoder().decode(keyBase64);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(pubKeyBytes);
			PublicKey pubKey = factory.generatePublic(spec);

			/* set up signature verification */
			Signature ecdsaSign = Signature.getInstance("SHA256withECDSA", "BC");
			ecdsaSign.initVerify(pubKey);
			return ecdsaSign;
		}
		catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException | InvalidKeyException e) {
			throw new FeatureKeyException(e, "Failed to initialize public key for feature key verification");
		}
	}

	private void process(BufferedReader contents) throws FeatureKeyException, IOException {
		// Parsing already rejects a wrong feature-key-version; the mandatory and expiration checks
		// only run once the signature has verified.
		parse(contents);
		verifySignature();
		checkMandatory();
		checkExpiration();
	}

	private void parse(BufferedReader contents) throws FeatureKeyException, IOException {
		parseFeatureKeys(contents);
		parseSignature(contents);
	}

	private void parseFeatureKeys(BufferedReader contents) throws FeatureKeyException, IOException {
		String line;
		while ((line = contents.readLine()) != null) {
			// At end of input without this marker, parseSignature reads nothing and throws the
			// malformed-signature error.
			if (line.equals(SIGNATURE_START)) {
				return;
			}

			line = trim(line);
			if (line.isEmpty()) {
				continue;
			}

			parseKeyValue(line);
		}
	}

	private void parseSignature(BufferedReader contents) throws FeatureKeyException, IOException {
		String line;
		while ((line = contents.readLine()) != null) {
			if (line.equals(SIGNATURE_END)) {
				/* done parsing signature */
				return;
			}

			line = trim(line);
			if (line.isEmpty()) {
				continue;
			}

			// Signature lines are joined with surrounding whitespace removed, so the base64 text
			// may be wrapped across several lines.
			signature.append(line);
		}

		/* Incomplete signature file */
		throw new FeatureKeyException("Malformed signature in %s, line %d", path, lineNumber());
	}

	private void parseKeyValue(String line) throws FeatureKeyException, IOException {
		// The line is already trimmed, so a valid pair always splits into exactly two tokens; a
		// missing value or a value containing spaces is rejected.
		String[] kv = SPACE.split(line);
		if (kv.length != 2) {
			throw new FeatureKeyException("Invalid key value pair in %s, line %d", path, lineNumber());
		}

		String key = kv[0];
		String value = kv[1];

		// A duplicated key keeps its last value in features, while both occurrences stay in the
		// signed content.
		processFeature(key, value);
		addToContents(key, value);
	}

	private void processFeature(String key, String value) throws FeatureKeyException {
		try {
			switch (key) {
			case "feature-key-version":
				version = Integer.parseInt(value);
				if (version != keyVersion) {
					throw new FeatureKeyException("Invalid feature key version in %s: expected %d, found %d",
						path, keyVersion, version);
				}
				break;

			case "serial-number":
				serialNo = Integer.parseInt(value);
				break;

			case "valid-until-date":
				// Parsed as midnight in the default time zone of the running JVM.
				validUntil = DATE_FORMAT.parse(value);
				break;

			case "valid-until-version":
				/* ignore */
				break;

			// Any non-reserved key enables a feature, and its value is kept as an unparsed string.
			default:
				features.put(key, value);
				break;
			}
		}
		catch (NumberFormatException | ParseException e) {
			throw new FeatureKeyException(e, "Invalid value %s for feature %s in %s, line %d",
				value, key, path, lineNumber());
		}
	}

	private String trim(String line) {
		// Everything from the first '#' is dropped, so keys and values can never contain '#'.
		line = COMMENT.matcher(line).replaceFirst("");
		line = line.trim();
		return line;
	}

	private void addToContents(String key, String value) {
		// For example "serial-number 42" contributes "serial-number$42$".
		signedContent.append(key).append('$').append(value).append('$');
	}

	private void verifySignature() throws FeatureKeyException {
		if (!verifySignature(signedContent.toString(), signature.toString())) {
			/* Signature verification failed */
			throw new FeatureKeyException("Invalid feature key signature in %s", path);
		}
	}

	private byte[] decodeSig(String sigBase64) throws FeatureKeyException {
		byte[] sig = Base64.getDecoder().decode(sigBase64);

		/* find the last '$'; only the bytes before it form the signature */
		int idx;
		// Leaves idx at -1 when the decoded bytes hold no '$'.
		for (idx = sig.length - 1; idx >= 0; idx--) {
			if (sig[idx] == '$') {
				break;
			}
		}

		// Rejects both a missing '$' and one at the very first byte; any bytes after the last '$'
		// are discarded.
		if (idx <= 0) {
			throw new FeatureKeyException("Invalid signature format in %s", path);
		}

		return Arrays.copyOfRange(sig, 0, idx);
	}

	private void checkMandatory() throws FeatureKeyException {
		// Zero means the key was never read; an explicit serial-number of 0 is rejected the same
		// way.
		if (version == 0) {
			throw new FeatureKeyException("Missing feature key version in %s", path);
		}

		if (serialNo == 0) {
			throw new FeatureKeyException("Missing serial number in %s", path);
		}
	}

	private void checkExpiration() throws FeatureKeyException {
		if (validUntil == null) {
			/* no expiration date */
			return;
		}

		long now = System.currentTimeMillis();

		/* reject keys whose expiration date is within one day from now */
		if (validUntil.before(new Date(now + (24 * 60 * 60 * 1000)))) {
			throw new FeatureKeyException("Feature key expired in %s", path);
		}
	}

	private int lineNumber() {
		return lines.getLineNumber();
	}

	/*********************************************************
	 * Test APIs
	 *********************************************************/

	/**
	 * Loads and verifies a feature key, contents passed in as String.
	 * PRIVATE API - DO NOT USE OUTSIDE OF TESTING
	 *
	 * @param  contents contents of feature key.
	 * @param  pubKeyBase64 base64 encoded public key used to verify contents.
	 * @throws FeatureKeyException if there is a problem loading and verifying feature key file.
	 */
	FeatureKey(String contents, String pubKeyBase64) throws FeatureKeyException {
		this(new StringReader(contents), "<String contents>", pubKeyBase64, TEST_KEY_VERSION);
	}

	/**
	 * Verifies content given its signature.
	 * PRIVATE API - DO NOT USE OUTSIDE OF TESTING
	 *
	 * @return true if verification succeeds, false otherwise.
	 * @throws FeatureKeyException if there's an error verifying content.
	 */
	boolean verifySignature(String text, String sigBase64) throws FeatureKeyException {
		byte[] plain =  text.getBytes();
		byte[] signature = decodeSig(sigBase64);

		try {
			// A successful or failed verify resets sigVerifier to its initVerify state, so it can
			// be used again for the next call.
			sigVerifier.update(plain);
			return sigVerifier.verify(signature);
		}
		catch (SignatureException e) {
			throw new FeatureKeyException(e, "Unable to verify signature in %s", path);
		}
	}

	/**
	 * Returns the signed content of the loaded feature key.
	 * PRIVATE API - DO NOT USE OUTSIDE OF TESTING
	 */
	String getSignedContent() {
		return signedContent.toString();
	}
}
