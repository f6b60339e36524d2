/*
 * Empty interface that declares no methods, so implementing it requires nothing.
 */
package communication.protocol;

public interface ProtocolListener {
}
