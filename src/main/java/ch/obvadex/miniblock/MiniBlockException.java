/*
 * Checked exception whose reason is read through getReson; Exception's own message stays null.
 */
package ch.obvadex.miniblock;

public class MiniBlockException extends Exception {

	private static final long serialVersionUID = 1L;
    private final String reson;
	
	public MiniBlockException(String reson) {
		this.reson = reson;
	}
	
	public String getReson() {
		return this.reson;
	}
}
