package app.crypto;

class EmptyAdapter extends AlgorithmCodec {

}
