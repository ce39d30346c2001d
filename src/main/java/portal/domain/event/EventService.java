/*
 * Passes event queries from the controller to the Elasticsearch repository unchanged, apart from
 * wrapping the count.
 */
package portal.domain.event;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import portal.domain.CountResponse;

@Service
public class EventService {

    @Autowired
    private ElasticsearchEventRepository eventRepository;

    public Page<ElasticsearchEvent> search(EventFilter filter, Pageable pageable) throws IOException {
        return eventRepository.search(filter, pageable);
    }

    public List<ElasticsearchEvent> findAll(EventFilter filter, Sort sort) throws IOException {
        return eventRepository.findAll(filter, sort);
    }

    public CountResponse count(EventFilter filter) throws IOException {
        // Wraps the raw long count in the response object the count endpoint returns.
        return new CountResponse(eventRepository.count(filter));
    }

}
