package sytezo;

/**
 * Element de la liste des certificats : l'alias du certificat et le texte affiché.
 */
public class DropDownCertificate {
	String _value;
	String _text;

	public DropDownCertificate(String value, String text) {
		_value = value;
		_text = text;
	}

	/** @return l'alias du certificat */
	public String getValue() {
		return _value;
	}

	/** Texte affiché par la liste déroulante. */
	public String toString() {
		return _text;
	}
}
