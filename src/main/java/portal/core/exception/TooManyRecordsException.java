/*
 * Checked exception that carries an ExportingError and reports that error's code, rendered with
 * toString, as its message.
 */
package portal.core.exception;

public class TooManyRecordsException extends Exception {

	private static final long serialVersionUID = -4441787021091789137L;

	private final ExportingError exportingError;

	public TooManyRecordsException(ExportingError exportingError) {
		this.exportingError = exportingError;
	}

	@Override
	public String getMessage() {
		
		// The message is built on each call from the held error rather than being passed to the
		// superclass constructor.
		return this.exportingError.getErrorCode().toString();
	}

	public ExportingError getExportingError() {
		return this.exportingError;
	}
}
