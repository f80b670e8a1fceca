package com.dorvofen.mapping.manager;

import java.util.List;

/**
 * A JSON page of results: {"data": [...]}.
 */
class PaginatedQuery<T> {
    List<T> data;
}
