package support;

import binding.ServiceConnector;

import logging.Logger;

/** The app's side of the store's update service; connector is null when that service can't be bound. */
public final class UpdateService {
    public static final Logger LOGGER = new Logger("AppUpdateService");

    public final ServiceConnector connector;

    public UpdateService(ServiceConnector connector) {
        this.connector = connector;
    }
}
