package ratesapi.fx.common.services.idgenerator;

/**
 * Generator deputy of unique IDs
 */
public interface IdGenerator {
  /**
   * Generates the new ID
   * @return generated ID value
   */
  String generateId() ;
}
