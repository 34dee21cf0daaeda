/*
 * Empty subclass; all behaviour comes from DigestInfoEncoder.
 */
package app.crypto;

class StreamSinkBase extends DigestInfoEncoder {

}
