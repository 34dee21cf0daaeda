package app.crypto;

/**
 * Adds nothing to BaseCipher; all behaviour is inherited unchanged.
 */
class CbcBlockEngine extends BaseCipher {

}
