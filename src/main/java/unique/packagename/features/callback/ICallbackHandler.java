package unique.packagename.features.callback;

/**
 * Call-back feature handler; this build has none (FeaturesManager hands out null).
 */
public interface ICallbackHandler {
}
