package com.aerospike.connect.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * A command line utility that given the path to an Aerospike Change Notification Framework message and a URL,
 * posts the message to the URL.
 */
@Command(
	name = "postMessage",
	description = "Sends an Aerospike Change Notification Framework message to a HTTP endpoint",
	showDefaultValues = true)
public class PostMessage implements Callable<Void> {

	/**
	 * Both the default path and the one given on the command line are resolved against the current
	 * working directory.
	 */
	@Option(names = {"-f", "--file"},
			description = "File containing the message to send")
	private Path msg = Paths.get("test", "simple-record.bin");

	@Option(names = {"-u", "--url"},
			description = "URL of HTTP endpoint to send the message to")
	private String url = "http://localhost:8080/connect";


	@Option(names = {"-h", "--help"}, usageHelp = true, description = "display this help message")
	private boolean usageHelpRequested;

	public static void main(String[] args) {
		// Picocli fills the annotated fields from args, prints usage for --help, and otherwise
		// invokes call().
		CommandLine.call(new PostMessage(), args);
	}

	@Override
	public Void call() throws Exception {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			// Must be set before getOutputStream, which otherwise refuses to open a request body.
			connection.setDoOutput(true);

			/* copy message to API */
			Files.copy(msg, connection.getOutputStream());

			// Reading the status completes the request; the message body has already been streamed
			// by Files.copy.
			int status  = connection.getResponseCode();
			switch (status) {
			case HttpURLConnection.HTTP_OK:
				print("OK - Sent file \"%s\" to %s successfully.", relPath(msg), url);
				break;

			// A 501 status is reported as the endpoint not supporting this message format.
			case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
				print("Error - Message format in \"%s\" not supported by HTTP endpoint %s", relPath(msg), url);
				break;

			default:
				print("Error - HTTP endpoint %s responded with error code %s", url, status);
				break;
			}
		}
		catch (MalformedURLException e) {
			printError("Invalid HTTP endpoint URL \"%s\": %s", url, e);
		}
		catch (IOException e) {
			printError("Error sending message to \"%s\": %s", url, e);
		}

		// Failures are only printed, never rethrown, so call always returns normally.
		return null;
	}

	/**
	 * Returns the relative path of a given path, relative to the current working directory.
	 *
	 * @param path the path from which to return a relative path
	 * @return the result relative to the current working directory
	 */
	private Path relPath(Path path) {
		Path pwd = Paths.get("").toAbsolutePath(); /* current working directory */
		// Both sides are made absolute first, because relativize requires the two paths to be of
		// the same kind.
		return pwd.relativize(path.toAbsolutePath());
	}

	/**
	 * Prints the given format string using the given arguments to stdout.
	 *
	 * @param format The printf-style format string.
	 * @param args The arguments to substitute in the format string.
	 */
	private void print(String format, Object... args) {
		System.out.println(String.format(format, args));
	}

	/**
	 * Prints the given format string using the given arguments to stderr.
	 *
	 * @param format The printf-style format string.
	 * @param args The arguments to substitute in the format string.
	 */
	private void printError(String format, Object... args) {
		System.err.println(String.format(format, args));
	}
}
