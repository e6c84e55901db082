/*
 * Returns a shared static counter as a decimal string, starting at 0 and rising by one per call
 * under a class-wide lock.
 */
package ratesapi.fx.common.services.idgenerator;

/*
* Incrementing system ID
*/
public class IdGeneratorImpl implements IdGenerator {
  private static long incrementor = 0;
  public String generateId() {
    return getNextId();
  }
  private static synchronized String getNextId(){
    return "" + incrementor++;
  } 
}
