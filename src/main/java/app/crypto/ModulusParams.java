package app.crypto;

class IntState {
	public int size;
	public int offset;
	public int length;
	public int[] words;
	
	public IntState(int size, int offset, int length, int[] words){
		this.size = size;
		this.offset = offset;
		this.length = length;
		this.words = words;
	}
}
