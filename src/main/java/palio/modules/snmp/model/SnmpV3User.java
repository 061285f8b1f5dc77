package palio.modules.snmp.model;

public class SnmpV3User extends SnmpCommonUser {
    
	/**
	 * Fixed value, the same for every instance.
	 */
	private static final String version = "3";

	/**
	 * Nazwa uzytkownika snmp.
	 */
	private String userName;
	
	/**
	 * Algorytm stosowany przy uwierzytelnianiu uzytkownika. 
	 */
	private String authAlgorithm;
	
	/**
	 * Haslo stosowane przy uwierzytelnianiu uzytkownika.
	 */
	private String authPassword;
	
	/**
	 * Algorytm stosowany przy szyfrowaniu uzytkownika. 
	 */
	private String privAlgorithm;
	
	/**
	 * Haslo stosowane przy szyfrowaniu uzytkownika.
	 */
	private String privPassword;
	
	/**
	 * Konstruktor.
	 */
	public SnmpV3User() {
		
	}
	
	/**
	 * Konstruktor.
	 * @param userName nazwa uzytkownika.
	 * @param authAlgorithm algorytm stosowany przy uwierzytelnianiu.
	 * @param authPassword haslo uzyte przy uwierzytelnianiu.
	 * @param privAlgorithm algorytm stosowany przy szyfrowaniu.
	 * @param privPassword haslo uzyte przy szyfrowaniu.
	 */
	public SnmpV3User(String userName, String authAlgorithm, String authPassword,
					  String privAlgorithm, String privPassword) {
		super();
		this.userName = userName;
		this.authAlgorithm = authAlgorithm;
		this.authPassword = authPassword;
		this.privAlgorithm = privAlgorithm;
		this.privPassword = privPassword;
	}
	
	/**
	 * Zwraca nazwe uzytkownika snmp.
	 * @return nazwe uzytkownika snmp.
	 */
	public String getUserName() { 
		return userName;
	}
	
	/**
	 * Zwraca nazwe algorytmu uwierzytelniania.
	 * @return nazwe algorytmu uwierzytelniania.
	 */
	public String getAuthAlgorithm() {
		return authAlgorithm;
	}
	
	/**
	 * Zwraca haslo uwierzytelniania.
	 * @return haslo uwierzytelniania.
	 */
	public String getAuthPassword() {
		return authPassword;
	}
	
	/**
	 * Zwraca nazwe algorytmu szyfrowania.
	 * @return nazwe algorytmu szyfrowania.
	 */
	public String getPrivAlgorithm() {
		return privAlgorithm;
	}
	
	/**
	 * Zwraca haslo szyfrowania.
	 * @return haslo szyfrowania.
	 */
	public String getPrivPassword() {
		return privPassword;
	}
	
	/**
	 * Ustawia nazwe uzytkownika snmp.
	 * @param userName nazwa uzytkownika snmp.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Ustawia algorytm uwierzytelniania.
	 * @param authAlgorithm nazwa algorytmu uwierzytelniania.
	 */
	public void setAuthAlgorithm(String authAlgorithm) {
		this.authAlgorithm = authAlgorithm;
	}
	
	/**
	 * Ustawia haslo uwierzytelniania.
	 * @param authPassword haslo uwierzytelniania.
	 */
	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}
	
	/**
	 * Ustawia algorytm szyfrowania.
	 * @param privAlgorithm nazwa algorytmu szyfrowania. 
	 */
	public void setPrivAlgorithm(String privAlgorithm) {
		this.privAlgorithm = privAlgorithm;
	}
	
	/**
	 * Ustawia haslo szyfrowania.
	 * @param privPassword haslo szyfrowania.
	 */
	public void setPrivPassword(String privPassword) {
		this.privPassword = privPassword;
	}
    
	@Override
	public String toString() {
		// Both passwords appear in plain text in this string.
		return "name: " + userName + 
			   ", version: 3" +
			   ", authentication algorithm: " + authAlgorithm +
			   ", authentication password: " + authPassword +
			   ", privacy algorithm: " + privAlgorithm +
			   ", privacy password: " + privPassword;
	}

	@Override
	public String getVersion() {
		return SnmpV3User.version;
	}

	@Override
	public String getCode() {
		// A v3 user is identified by its user name.
		return getUserName();
	}
    
    
}
