package com.welrania.mistam.routes;

/**
 * The route of a leg. Only routes along network links ({@link NetworkRoute}) are read; a leg with
 * a route of another type has no route.
 */
public interface Route {
}
