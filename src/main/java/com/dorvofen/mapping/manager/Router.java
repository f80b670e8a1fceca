package com.dorvofen.mapping.manager;

import com.dorvofen.mapping.model.RouteOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Router contains list of possible Routes between two points.
 * For now, it's a simple container.
 */
public class Router {

    private final List<RouteOptions> routes = new ArrayList<>();

    public Router(Collection<? extends RouteOptions> routes) {
        this.routes.addAll(routes);
    }

    /**
     * The first route is taken to be the shortest. An empty router throws
     * IndexOutOfBoundsException.
     */
    public RouteOptions shortestRoute() {
        return routes.get(0);
    }

    /**
     * This returns the internal list, so changes made by the caller affect this router.
     */
    public List<RouteOptions> routes() {
        return routes;
    }

}
