package app.crypto;

/**
 * The modulus 2^(32 * (size - 1) + offset) minus the length low words in words.
 */
class ModulusParams {
	public int size;
	public int offset;
	public int length;
	public int[] words;
	
	public ModulusParams(int size, int offset, int length, int[] words){
		this.size = size;
		this.offset = offset;
		this.length = length;
		this.words = words;
	}
}
