/*
 * Declares a self-typed builder contract whose build may produce no exception.
 */
package com.zaltadex.ignite.common.exceptions;

import java.util.Optional;

public interface GenericDpaExceptionBuilder<DpaExceptionType, BuilderType extends GenericDpaExceptionBuilder<DpaExceptionType, BuilderType>> {
    /**
     * An empty Optional means no exception was built.
     */
    Optional<DpaExceptionType> build();
}
