package portal.core.exception;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Exception handler for Multi Tenancy. Classes which are used to handled exceptions
 * of type {@link InvalidDataAccessResourceUsageException}
 */
@ControllerAdvice
@ConditionalOnProperty(name="portal.multitenancy.enabled", havingValue="true")
@Order(Ordered.HIGHEST_PRECEDENCE)
public class MultiTenancyExceptionHandler extends GlobalExceptionHandler {

    /**
     * Handler {@link InvalidDataAccessResourceUsageException}, answered with an invalid organisation id error
     * @param exception
     * @param request
     * @return {@link ResponseEntity}
     */
    @ExceptionHandler(InvalidDataAccessResourceUsageException.class)
    public ResponseEntity<Object> handleInvalidDataAccessResourceUsageException(Exception exception, HttpServletRequest request) {
        // Registered only with multi-tenancy enabled and ordered first. As a subclass it also
        // inherits every handler of GlobalExceptionHandler, with the same results. Any
        // InvalidDataAccessResourceUsageException becomes 400 INVALID_ORG_ID.
        return handleAnyException(exception, request, HttpStatus.BAD_REQUEST, new ErrorResponseBody(ErrorCode.INVALID_ORG_ID));
    }
}
