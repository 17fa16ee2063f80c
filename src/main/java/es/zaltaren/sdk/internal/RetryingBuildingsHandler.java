/*
 * Keeps a building load going: whether a request succeeds or fails, it calls
 * BuildingsLoader.loadNext with the same buildings, identifiers, request context and final
 * handler. On failure, the error is first reported to the owner.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.utils.Handler;

import java.util.List;

public final class RetryingBuildingsHandler implements Handler {
  public final List<Building> buildings;
  public final List<String> identifiers;
  public final RequestContext config;
  public final Handler<String> nextHandler;
  public final BuildingsLoader owner;

  public RetryingBuildingsHandler(BuildingsLoader owner,
                                  List<? extends Building> buildings,
                                  List<String> identifiers,
                                  RequestContext config,
                                  Handler<String> nextHandler) {
    this.owner = owner;
    this.buildings = (List<Building>) buildings;
    this.identifiers = identifiers;
    this.config = config;
    this.nextHandler = nextHandler;
  }

  @Override
  public void onFailure(es.zaltaren.sdk.error.Error error) {
    BuildingsLoader.reportError(this.owner, error);
    // A failure does not end the chain; loading continues after the error is reported, exactly as
    // on success.
    BuildingsLoader.loadNext(this.owner, this.buildings, this.identifiers, this.config, this.nextHandler);
  }

  @Override
  public void onSuccess(Object result) {
    BuildingsLoader.loadNext(this.owner, this.buildings, this.identifiers, this.config, this.nextHandler);
  }
}
